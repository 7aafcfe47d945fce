/*
 * Parse node with no operands and a single position. The plain and pattern constructors both
 * return the same ExprConstrs.mkblocked value.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._

case class PreBlocked(_loc: Location) extends NullaryPreExpr {
  override def locations = List(_loc)
  def expr_constr: Expr = ExprConstrs.mkblocked
  def patexpr_constr: PatExpr = ExprConstrs.mkblocked
}
