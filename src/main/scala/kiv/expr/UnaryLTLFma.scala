package kiv.expr

/**
 * Linear temporal formulas with one argument: Alw, Ev, Snx, Wnx.
 */
abstract class UnaryLTLFma extends UnaryTLFma {
  def UnaryLTLFma(nfma: Expr): UnaryLTLFma
}
