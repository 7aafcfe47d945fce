package kiv.command

import kiv.proof._
import kiv.rule._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait PrunetreeTree { this: Tree =>

  /**
   * Returns the 1-based premise number of the node at path to_prune; an empty path means this
   * node, which counts as premise 1.
   */
  def prune_premno(to_prune : List[Int]) : Int =
    if (to_prune.isEmpty) 1 else {
      val subs = subtr
      val subno = to_prune.head
      val leftprems =
        // Open premises in all siblings left of the chosen subtree come first. Path entries are
        // 1-based, so for path (2) with a first subtree of 3 premises the result is 3 + 1 = 4.
        subs.take(ListFct.dec(subno)).foldLeft(0)(_ + _.premno)
      val subprems = subs(subno - 1).prune_premno(to_prune.tail)
      leftprems + subprems
    }

  def prune_node(to_prune : List[Int], goalinfos:List[Goalinfo]):
       ((Tree, List[Goalinfo]), (Tree, List[Goalinfo])) = {
    // prems_left is the number of open premises to the left of the pruned node.
    val (new_tree, (pruned_branch, prems_left)) = divide_tree(to_prune)
    val prem_no = 1 + prems_left
    // A sequent is already an open goal with nothing below it to prune, so pruning fails.
    if (pruned_branch.seqp) fail else {
      val resgoal1 = pruned_branch.comment.cominfo
      val resgoal = resgoal1.setGoaltreepath(Treepath(to_prune)).adjust_initial_goalinfo
      // The pruned branch's premno goalinfos are replaced by one goal for the cut node. With 2
      // left, 3 pruned and 1 right, 6 infos become 4.
      val (left_infos, pruned_right_infos) = goalinfos.splitAt(prems_left)
      val (pruned_infos, right_infos) = pruned_right_infos.splitAt(pruned_branch.premno)
      val new_infos1 = left_infos ::: resgoal :: right_infos
      val new_infos = GoalinfoFct.mark_goals(1, new_infos1)
      ((new_tree, new_infos), (pruned_branch, pruned_infos))
    }
  }

  /*requires: to_prune is a treepath to a prunable treenode, pruned contains
   all treepaths to prunable treenodes that are on the left of the current tree pos
   ensures: to_prune is updated
   returns the lowest leftmost prunable treepath (given a depth first search) that
   is to the right of the previous to_prune path.*/
  def prune_check(root:List[Int], pruned:List[List[Int]]) : List[Int] = {
    // Open premises never lead to a prunable node.
    if (seqp) fail else {
      orl(
        {val lempath = Prooflemma.pl_get_treepath_of_prooflemma_or_applyvdind(this)
        // If an already pruned path is a proper prefix of this node's lemma path, this node is the
        // next target. Otherwise the children are searched in order 1..n, each extending root by
        // its index.
        if (pruned.exists(x => ListFct.is_true_prefix(x, lempath))) root else fail},
        tryf((prmandprmno : (Tree, Int)) =>
          prmandprmno._1.prune_check(root:+prmandprmno._2, pruned),
          Map2((sub : Tree, no : Int) => (sub, no), subtr, List.range(1,subtr.length+1))
        )
      )
    }
  }

  // prunes to_prune and then, as long as possible, the next prunable node found by prune_check
  def prune_tree_h(to_prune : List[Int], infos:List[Goalinfo], pruned:List[List[Int]]) :
       ((Tree, List[Goalinfo]), (Tree, List[Goalinfo])) = {
    // Only the first prune may fail the whole call. Each later step keeps its tree and infos only
    // if both the search and the prune succeed.
    val (prunedres, prunedbranch) = this.prune_node(to_prune, infos)
    orl({val (new_tree, new_infos) = prunedres
        val new_pruned=to_prune::pruned
        val next_to_prune = new_tree.prune_check(Nil, new_pruned)
        // Later pruned branches are dropped, so the result carries only the branch cut at the
        // original to_prune.
        val resx = new_tree.prune_tree_h(next_to_prune, new_infos, new_pruned)._1
        (resx, prunedbranch)
        },
        (prunedres, prunedbranch))
  }

    /* returns the new tree, its premise number and goalinfos,
    and the first pruned branch with its goalinfos. */
  def prune_tree(to_prune : List[Int], infos:List[Goalinfo]) =
  {val (prunedres, prunedbranchandinfos) = this.prune_tree_h(to_prune, infos, Nil)
   val (new_tree, new_infos) = prunedres
   // After pruning, the node at to_prune is an open premise, so its number is computed on the new
   // tree.
   val new_premno = new_tree.prune_premno(to_prune)
   ((new_tree, new_premno, new_infos), prunedbranchandinfos)
  }
}
