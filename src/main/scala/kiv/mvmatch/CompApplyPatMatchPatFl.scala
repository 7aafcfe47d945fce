/*
 * Compiles formula-list patterns into functions from a match to a list of formulas. The literal
 * parts are compiled once, so each application only looks up the metavariable's list and
 * concatenates.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv._

trait CompApplyPatMatchPatFl { this: PatFl =>
  def comp_apply_patmatch: MVMatch => List[Expr] = this match {
    case flmv: Flmv => (subst: MVMatch) => getMatchingFl(subst, flmv)
    case PatFl1(pfl) =>
      val subst_f = CompApplyPatmatch.comp_apply_patmatch_exprlist(pfl)
      (subst: MVMatch) => subst_f(subst)
    case PatFl3(pfl1, flmv, pfl2) =>
      val subst_f1 = CompApplyPatmatch.comp_apply_patmatch_exprlist(pfl1)
      val subst_f3 = CompApplyPatmatch.comp_apply_patmatch_exprlist(pfl2)
      // The leading formulas, then the metavariable's list, then the trailing ones.
      (subst: MVMatch) => subst_f1(subst) ::: getMatchingFl(subst, flmv) ::: subst_f3(subst)
  }
}
