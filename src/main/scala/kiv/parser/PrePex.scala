package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Unary parse node that passes the converted operand to ExprConstrs.mkpex, or to
 * PatConstrs.mkpatpex for patterns. The keyword's position is listed first.
 */
case class PrePex(exLocation: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = exLocation :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mkpex(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatpex(phi)
}
