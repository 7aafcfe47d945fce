/*
 * Wraps an operand and applies mkdprime or mkpatdprime to it. Its type is the operand's type
 * unchanged.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._

case class PreDprime(fma: PreExpr) extends PrimedXov {
  def expr_constr = (x: Xov) => ExprConstrs.mkdprime(x)
  def patexpr_constr = (x: PatExpr) => PatConstrs.mkpatdprime(x)
  override def typ = fma.typ
}
