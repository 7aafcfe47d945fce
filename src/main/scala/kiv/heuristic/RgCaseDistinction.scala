/*
 * Starts a case distinction on the first conjunction in the succedent. This happens only when
 * every antecedent and succedent formula satisfies noprogp; otherwise the heuristic fails.
 */
package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.proof.Seq
import kiv.util.Basicfuns
import kiv.expr.FormulaPattern
import kiv.rule.Rightloc
import kiv.rule.Fmapos
import kiv.rule.Fmaposarg

object RgCaseDistinction {

  def h_rg_case_distinction(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) = {
    val noprog  = (seq.ant ++ seq.suc).forall(_.noprogp)
    val suc_con_pos = seq.suc.indexWhere({case FormulaPattern.Con(_) => true case _ => false})
    if (noprog && suc_con_pos != -1)
      // The index is zero-based but formula positions are one-based, so index 0 becomes position
      // 1.
      HeuristicSwitch.heu_switch("case distinction", Some(Fmaposarg(Fmapos(Rightloc, suc_con_pos+1))),
                 None, "rg case distinction",seq, goalinfo, devinfo)
    else Basicfuns.fail
  }
}
