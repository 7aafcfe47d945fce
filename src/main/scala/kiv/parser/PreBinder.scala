/*
 * Parse nodes for binders that tie a variable list to a body formula: a lambda form, an all form
 * and an ex form. Each one supplies a pair of constructors that take the converted variables and
 * body, one building an Expr from a List[Xov] and one building a PatExpr from a PatVl. Only the
 * lambda form computes a function type; the all and ex forms are always boolean.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature._

abstract sealed class PreBinder extends PreExpr {
  val vl: PreVl
  val fma: PreExpr
  /**
   * Receives the bound variables, already converted to Xov, and the converted body.
   */
  def expr_constr: (List[Xov], Expr) => Expr
  /**
   * Pattern counterpart of expr_constr, taking a pattern variable list in place of concrete
   * variables.
   */
  def patexpr_constr: (PatVl, PatExpr) => PatExpr

  /**
   * The body's tokens come first, then the tokens of every pre-expression inside the variable
   * list.
   */
  override def progTokens = fma.progTokens ++ vl.getAllPreExprs.flatMap(_.progTokens)
}

case class PreLambda(lambdaLocation: Location, vl: PreVl, fma: PreExpr) extends PreBinder {
  /**
   * `::` binds more loosely than `++`, so the binder keyword's position comes first, followed by
   * the variable list's positions and then the body's.
   */
  override def locations = lambdaLocation :: vl.locations ++ fma.locations
  def expr_constr: (List[Xov], Expr) => Expr = (vl, phi) => ExprConstrs.mklambda(vl, phi)
  def patexpr_constr: (PatVl, PatExpr) => PatExpr = (patvl, phi) => PatConstrs.mkpatlambda(patvl, phi)
  /**
   * Requires vl to be a PreVl1, and any other variant throws ClassCastException. For example,
   * bound variables of types A and B with a body of type C give mkfuntype(List(A, B), C).
   */
  override def typ = Type.mkfuntype(vl.asInstanceOf[PreVl1].patvarlist1.map(_.typ), fma.typ)
}

case class PreAll(allLocation: Location, vl: PreVl, fma: PreExpr) extends PreBinder {
  override def locations = allLocation :: vl.locations ++ fma.locations
  def expr_constr: (List[Xov], Expr) => Expr = (vl, phi) => ExprConstrs.mkall(vl, phi)
  def patexpr_constr: (PatVl, PatExpr) => PatExpr = (patvl, phi) => PatConstrs.mkpatall(patvl, phi)
  /**
   * A quantified formula is boolean whatever its bound variables are.
   */
  override def typ = GlobalSig.bool_type
}

case class PreEx(exLocation: Location, vl: PreVl, fma: PreExpr) extends PreBinder {
  override def locations = exLocation :: vl.locations ++ fma.locations
  def expr_constr: (List[Xov], Expr) => Expr = (vl, phi) => ExprConstrs.mkex(vl, phi)
  def patexpr_constr: (PatVl, PatExpr) => PatExpr = (patvl, phi) => PatConstrs.mkpatex(patvl, phi)
  override def typ = GlobalSig.bool_type
}
