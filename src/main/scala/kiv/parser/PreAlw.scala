/*
 * Unary parse node whose constructors pass the converted operand to ExprConstrs.mkalw for a
 * finished Expr, or to PatConstrs.mkpatalw for a pattern.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._

case class PreAlw(alwaysLoc: Location, fma: PreExpr) extends UnaryPreExpr {
  /**
   * The keyword's position comes first, followed by every position of the operand.
   */
  override def locations = alwaysLoc :: fma.locations
  def expr_constr = (phi: Expr) => ExprConstrs.mkalw(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatalw(phi)
}
