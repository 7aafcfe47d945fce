package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature._

/**
 * Boolean binary parse node that joins two converted formulas with ExprConstrs.mkunless, or with
 * PatConstrs.mkpatunless for patterns.
 */
case class PreUnless(fma1: PreExpr, fma2: PreExpr) extends BinaryPreExpr {
  def expr_constr: (Expr, Expr) => Expr = (phi1, phi2) => ExprConstrs.mkunless(phi1, phi2)
  def patexpr_constr: (PatExpr, PatExpr) => PatExpr = (phi1, phi2) => PatConstrs.mkpatunless(phi1, phi2)
  override def typ = GlobalSig.bool_type
}
