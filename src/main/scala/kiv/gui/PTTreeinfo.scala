package kiv.gui

/**
 * What the tree window needs to know about the painted nodes besides their pictures: for every
 * node number its tree path (the subtree indices from the root, counted from 1), the premise (goal)
 * number of open premises (0 for proof steps), and the rule name of proof steps ("" for premises).
 * The window sends these tree paths back in its commands (prune, replay, popups).
 */
case class PTTreeinfo(treepaths: Map[Int, List[Int]],
                      goalnos: Map[Int, Int],
                      rulenames: Map[Int, String]) extends kiv.util.KivType {

  def treepath_of(nodeno: Int): Option[List[Int]] = treepaths.get(nodeno)

  def goalno_of(nodeno: Int): Int = goalnos.getOrElse(nodeno, 0)

  /** The number of the node at the tree path. */
  def nodeno_of(path: List[Int]): Option[Int] = treepaths.collectFirst { case (no, p) if p == path => no }
}

object PTTreeinfo {
  val empty = PTTreeinfo(Map(), Map(), Map())
}
