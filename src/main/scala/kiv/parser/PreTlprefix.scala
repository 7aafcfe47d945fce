package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.signature._

/**
 * Boolean binary parse node that joins two converted formulas with mktlprefix or mkpattlprefix.
 */
case class PreTlprefix(prefixLocation: Location, fma1: PreExpr, fma2: PreExpr) extends BinaryPreExpr {
  /**
   * The keyword's position comes first, then every position of the first formula, then every
   * position of the second.
   */
  override def locations = prefixLocation :: fma1.locations ++ fma2.locations
  def expr_constr: (Expr, Expr) => Expr = (phi1, phi2) => ExprConstrs.mktlprefix(phi1, phi2)
  def patexpr_constr: (PatExpr, PatExpr) => PatExpr = (phi1, phi2) => PatConstrs.mkpattlprefix(phi1, phi2)
  override def typ = GlobalSig.bool_type
}
