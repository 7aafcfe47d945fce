package kiv.expr

/**
 * Temporal formulas with one argument: Alw, Ev, Snx, Wnx (UnaryLTLFma), Pall, Pex (CTLFma) and Star.
 */
abstract class UnaryTLFma extends Expr {
  override def fma: Expr
  /** Rebuilds this kind of formula; returns this when nfma is the identical object. */
  def UnaryTLFma(nfma: Expr): UnaryTLFma
}
