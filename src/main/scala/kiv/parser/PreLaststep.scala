package kiv.parser

import kiv.expr._
import kiv.mvmatch._

/**
 * Nullary parse node. The plain and pattern constructors both yield ExprConstrs.mklast.
 */
case class PreLaststep(_loc: Location) extends NullaryPreExpr {
  override def locations = List(_loc)
  def expr_constr: Expr = ExprConstrs.mklast
  def patexpr_constr: PatExpr = ExprConstrs.mklast
}
