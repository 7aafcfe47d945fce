package kiv.expr

/**
 * Branching time formulas: Pall (on all paths) and Pex (on some path).
 */
abstract class CTLFma extends UnaryTLFma {
  def CTLFma(nfma: Expr): CTLFma
}
