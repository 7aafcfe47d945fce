package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Unary parse node that passes the converted operand to ExprConstrs.mkpall, or to
 * PatConstrs.mkpatpall for patterns. The keyword's position comes before the operand's positions.
 */
case class PrePall(allLocation: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = allLocation :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mkpall(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatpall(phi)
}
