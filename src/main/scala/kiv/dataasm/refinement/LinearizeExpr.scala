package kiv.dataasm.refinement

import kiv.expr.Expr

/**
 * linrize for expressions: the programs inside them are linearized (see Linearize).
 */
trait LinearizeExpr extends LinearizePExpr {
  self: Expr =>
  override def linrize: Expr = Linearize.expr(this)
}
