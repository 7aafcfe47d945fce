package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Unary parse node that converts its operand with ExprConstrs.mksnx, or with PatConstrs.mkpatsnx
 * for patterns. The keyword's position is listed before the operand's positions.
 */
case class PreSnx(nextLocation: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = nextLocation :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mksnx(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatsnx(phi)
}
