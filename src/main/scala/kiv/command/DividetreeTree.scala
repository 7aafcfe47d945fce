package kiv.command

import kiv.proof.Tree

/**
 * Cutting a proof tree at a node (for pruning, see PrunetreeTree.prune_node).
 */
trait DividetreeTree { this: Tree =>

  /**
   * The tree with the subtree at the path (1-based positions of the subtrees) replaced by its
   * conclusion (an open premise), the subtree cut off, and the number of open premises left of
   * the path (so the new premise has number 1 + that number).
   */
  def divide_tree(path: List[Int]): (Tree, (Tree, Int)) =
    if (path.isEmpty) (concl_2, (this, 0))
    else {
      val subs = subtr
      val i = path.head
      val (newsub, (pruned, left)) = subs(i - 1).asInstanceOf[DividetreeTree].divide_tree(path.tail)
      val leftprems = subs.take(i - 1).map(_.premno).sum
      (rebuild(subs.updated(i - 1, newsub)), (pruned, leftprems + left))
    }
}
