package kiv.parser

/**
 * Wrapper that forwards its locations, type and program tokens unchanged to the wrapped
 * expression.
 */
case class PreNumexpr(patnumexpr: PreExpr) extends PreExpr {
  override def locations = patnumexpr.locations
  override def typ = patnumexpr.typ
  override def progTokens = patnumexpr.progTokens
}
