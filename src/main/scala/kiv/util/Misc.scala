package kiv.util

import kiv.proof.{Goalinfo, Lemmagoaltype, Speclemmagoaltype, Tree}

/**
 * Small helpers on goals and proof trees.
 */
object Misc {

  /** An open goal (not a lemma goal) that was not marked with the rule "donot consider". */
  def is_good_goal(goalinfo : Goalinfo) : Boolean =
    !goalinfo.donotconsiderp && goalinfo.goaltype != Lemmagoaltype && goalinfo.goaltype != Speclemmagoaltype

  /**
   * The position (counting from 1, like the current goal) of the first good goal at position
   * start or later; 0 if there is none. select_goal(0, infos) gives the first good goal.
   */
  def select_goal(start : Int, goalinfos : List[Goalinfo]) : Int = {
    val from = math.max(start, 1)
    val rest = goalinfos.drop(from - 1)
    val i = rest.indexWhere(is_good_goal)
    if (i < 0) 0 else from + i
  }

  /**
   * True if the root step of the tree is the "normalize" step that starts a proof: a tree node
   * whose comment is the text "normalize" or whose history names the rule "normalize".
   */
  def is_normalize_step(tree : Tree) : Boolean =
    !tree.seqp && {
      val comment = tree.comment
      if (comment.textp) comment.string == "normalize"
      else comment.cosicommentp && comment.comhist.histrulename == "normalize"
    }

  /**
   * The names of the lemmas applied in a proof, given the goal infos of its open goals: the lemma
   * goals that are not proof lemmas, each name once.
   */
  def get_tree_lemma_names(goalinfos : List[Goalinfo]) : List[String] =
    goalinfos.filter(info => info.goaltype == Lemmagoaltype && !info.goaltypeinfo.prooflemmagoaltypeinfop)
      .map(_.goaltypeinfo.thelemmagtinfo).distinct
}
