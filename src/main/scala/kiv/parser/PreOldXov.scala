/*
 * Wraps a variable node and converts the resulting Xov with OpXovConstrs.mkoldxov.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._

case class PreOldXov(fma: PreAnyXov) extends PrimedXov {
  def expr_constr = (xov: Xov) => OpXovConstrs.mkoldxov(xov)
  def patexpr_constr: PatExpr => PatExpr = ???
  /**
   * Casts the operand to PreExpr to read its type, and throws ClassCastException if the operand is
   * not one.
   */
  override def typ = fma.asInstanceOf[PreExpr].typ
}
