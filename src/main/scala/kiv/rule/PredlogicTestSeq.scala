package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs.mkvtree
import kiv.simplifier.{Csimprule, Forwardsimpinfo, PLSimplifier}
import kiv.util.Basicfuns.orl

/**
 * The predicate logic test of a goal (see PredtestTree.pred_test): the goal is simplified with
 * the simplifier rules and the forward rules. Returns the step (without premises if the goal is
 * closed, the goal itself if nothing changed), the rules used, the goal info of the new goal,
 * the formulas added to the antecedent (forward results) and the antecedent equations that were
 * dropped.
 */
trait PredlogicTestSeq {
  self : Seq =>

  def predlogic_test(ginfo : Goalinfo, sysinfo : Systeminfo) : (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) = {
    val simpstuff = sysinfo.sysdatas.datasimp
    val fwinfo = Forwardsimpinfo(simpstuff.forwardrules, orl(ginfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
    val (optseq, used) = PLSimplifier.simplify_seq(self, simpstuff, fwinfo)
    optseq match {
      case None => (mkvtree(self, Nil, Text("pred-test")), used, ginfo, Nil, Nil)
      case Some(newseq) =>
        if (newseq == self) (self, used, ginfo, Nil, Nil)
        else {
          val fwdfmas = newseq.ant.filterNot(self.ant.contains)
          val dropeqs = self.ant.filter(_.eqp).filterNot(newseq.ant.contains)
          (mkvtree(self, List(newseq), Text("pred-test")), used,
           UpdateFunctions.premise_info(self, newseq, ginfo, 1), fwdfmas, dropeqs)
        }
    }
  }
}
