package kiv

import kiv.util.Basicfuns.print_info_anyfail

/**
 * Names the files of package kiv.project use unqualified.
 */
package object project {

  /** The lock file of a theorem base directory (the lemma directory of a unit). */
  val directory_lock: String = "lock"

  /**
   * Merges two association lists whose values are lists: keys of both get the union of their
   * values (those of al1 first), the other entries are kept, the entries of al1 first.
   */
  def union_assoclists[A, B](al1: List[(A, List[B])], al2: List[(A, List[B])]): List[(A, List[B])] =
    (al1 ::: al2).foldLeft(List[(A, List[B])]())((acc, entry) => {
      val (key, vals) = entry
      if (acc.exists(_._1 == key)) acc.map(e => if (e._1 == key) (key, (e._2 ::: vals).distinct) else e)
      else acc ::: List((key, vals.distinct))
    })

  /** The help text of the project level (the commands on the development graph); always fails. */
  def devproject_help: Nothing =
    print_info_anyfail("Project help",
      List("On the project level you work with the development graph of the project:",
           "",
           "Work on unit:       select a specification or module to prove its theorems",
           "Create spec/module: add a new unit; edit its file, then install it",
           "Install unit:       load the specification (module) file and enter it into the graph",
           "Uninstall unit:     remove the specification (module) from the graph, keep its files",
           "Reload units:       load the changed specifications again, with the specs using them",
           "Delete unit:        remove a created unit and its directory",
           "Enter proved state: mark a unit whose theorems are all proved as proved",
           "Enter locked state: lock the theorems of other units that the proofs use",
           "Save:               save the development graph").mkString("\n"))
}
