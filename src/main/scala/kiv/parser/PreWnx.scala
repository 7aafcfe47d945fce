package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Unary parse node that passes the converted operand to ExprConstrs.mkwnx, or to
 * PatConstrs.mkpatwnx for patterns. The keyword's position comes first.
 */
case class PreWnx(nextLocation: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = nextLocation :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mkwnx(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatwnx(phi)
}
