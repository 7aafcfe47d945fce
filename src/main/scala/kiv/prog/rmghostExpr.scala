/*
 * For an arbitrary expression, rmGhost returns it unchanged and okGhost accepts it. rmghostCons
 * needs self to be a FormulaFctExpr: it keeps only the conjuncts with no free ghost variable and
 * rebuilds their conjunction.
 */
package kiv.prog

import kiv.expr._
import kiv.util.Primitive._

trait rmghostExpr { self: Expr =>

  def rmghostCons(ghostvars: List[Xov]): Expr = {
    val conSplits = self.asInstanceOf [FormulaFctExpr].split_conjunction
    val ghostfreeConSplits = conSplits.filter (con => disjoint_eq(con.free, ghostvars))
    FormulaFct.mk_t_f_conjunction(ghostfreeConSplits)
  }

  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): Expr = this

  def okGhost(rmGhostProcTypes: Map [Proc, RmGhostProcType]
             ): Unit = ()

}
