/*
 * Unary parse node that converts its operand through ExprConstrs.mkev, or through
 * PatConstrs.mkpatev for patterns. The keyword's position comes before the operand's.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._

case class PreEv(eventuallyLoc: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = eventuallyLoc :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mkev(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatev(phi)
}
