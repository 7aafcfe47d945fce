package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Wraps an operand and applies mkprime or mkpatprime to it. Its type is the operand's type.
 */
case class PrePrime(fma: PreExpr) extends PrimedXov {
  def expr_constr = (x: Xov) => ExprConstrs.mkprime(x)
  def patexpr_constr = (x: PatExpr) => PatConstrs.mkpatprime(x)
  override def typ = fma.typ
}
