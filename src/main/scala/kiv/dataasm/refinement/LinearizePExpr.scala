package kiv.dataasm.refinement

import kiv.expr.PExpr

/**
 * linrize for program expressions (see Linearize): PExpr mixes this in; Expr narrows the result
 * with LinearizeExpr.
 */
trait LinearizePExpr {
  self: PExpr =>
  def linrize: PExpr = Linearize.pexpr(this)
}
