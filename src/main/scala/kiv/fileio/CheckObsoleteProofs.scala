/*
 * Walks the non-library units of a project's development graph and, for each installed
 * specification, loads its lemma base and sorts the files in its proofs directory into expected
 * files, proofs of axioms, numbered backups of current proofs, and anything else. Each nonempty
 * group is reported on standard error. Deletion is governed by three nested flags: remove deletes
 * the unmatched files, adding removeoldproofs also deletes backups, and adding removeaxiomproofs
 * also deletes axiom proofs.
 */
package kiv.fileio
import kiv.lemmabase.Lemmabase
import kiv.project.{Devgraph, DevgraphFct}
import kiv.util.{Primitive, StringFct}

object CheckObsoleteProofs {

  /**
   * Master deletion switch; while false checkSpec only reports, and the other two flags have no
   * effect.
   */
  var remove = false

  def main(args: Array[String]) {
    checkProject("?/lib/localsig-basic")
  }

  /**
   * Consulted only when remove is true.
   */
  var removeoldproofs = false
  /**
   * Consulted only when both remove and removeoldproofs are true.
   */
  var removeaxiomproofs = false

  def checkProject(projectPath: String) {
    // The load call below takes no path, so the directory change must come first.
    file.cd(projectPath)
    val devgraph: Devgraph = DevgraphFct.load_devgraph_til_ok
    println("Checking project: " + projectPath)
    val speclist = devgraph.devspeclist
    for (du <- speclist) {
      // Library units are skipped entirely.
      if (!du.libp)
        checkSpec(du, projectPath)
    }
    println("Done checking project: " + projectPath)
  }

  def checkSpec(du: kiv.project.Devunit, projectPath: String) = {
    val optsp = du.specspec
    val specname = du.specname

    (optsp) match {
      case None =>
        System.out.println("Not checking " + specname + "(not installed)")
      case Some(_) =>
        System.out.println("Checking " + specname)
        val specProofdir = projectPath + "/specs/" + specname + "/proofs/"
        val lem_file = specProofdir + "Base"
        val base: Lemmabase = file.load_obj(None, lem_file).asInstanceOf[Lemmabase]

        // Every lemma contributes both its proof file and its info file name, split by whether it
        // is an axiom.
        val axproofnames:List[String] = base.thelemmas.flatMap(x => if(x.is_axiom) List(x.prooffilename, x.infofilename) else List())
        val okproofnames:List[String] = base.thelemmas.flatMap(x => if(x.is_axiom) List() else List(x.prooffilename, x.infofilename))
        // Fixed bookkeeping files plus current non-axiom proof files are the ones that are never
        // reported.
        val oknames = List("lock", "Base", "Provedstatelocks.ppl", "Provedstateinfo.ppl") ::: okproofnames
        val filelist = file.list_directory(specProofdir)

        // Keeps only directory entries not named in oknames.
        val nonokfilelist = Primitive.detdifference(filelist, oknames)

        // Exact axiom proof names go to axproofs; of the rest, a name such as "foo12" whose
        // digit-trimmed form "foo" is a current proof name counts as an old proof, and all others
        // land in murks.
        val (axproofs, nonok) = nonokfilelist.partition(axproofnames.contains)
        // files that are numbered backups of current proofs count as old proofs
        val (oldproofs, murks) = nonok.partition(filename => okproofnames.contains(StringFct.trim_final_digits(filename)) ||
                                                                  axproofnames.contains(StringFct.trim_final_digits(filename)))
        if(!murks.isEmpty) {
          System.err.println("Specification " + specname + " contains obsolete files:\n" + murks + "\n")
        }
        if(!axproofs.isEmpty) {
          System.err.println("Specification " + specname + " contains proofs for axioms:\n" + axproofs + "\n")
        }
        if(!oldproofs.isEmpty) {
          System.err.println("Specification " + specname + " contains old proofs:\n" + oldproofs + "\n")
        }

        if(remove) {
          murks foreach (x => file.delete_file(specProofdir + x))
          if(removeoldproofs) {
            oldproofs foreach (x => file.delete_file(specProofdir + x))
            if(removeaxiomproofs) {
              axproofs foreach (x => file.delete_file(specProofdir + x))
            }
          }
        }
    }
  }
}
