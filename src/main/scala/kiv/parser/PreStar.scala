package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Unary parse node without a keyword position of its own. It converts its operand through mkstar
 * or mkpatstar.
 */
case class PreStar(fma: PreExpr) extends UnaryPreExpr {
  def expr_constr = (phi: Expr) => ExprConstrs.mkstar(phi)
  def patexpr_constr = (phi: PatExpr) => PatConstrs.mkpatstar(phi)
}
