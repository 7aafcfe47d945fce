package kiv.expr

/**
 * Linear temporal formulas with two arguments: Until, Unless, Sustains.
 */
abstract class BinaryLTLFma extends BinaryTLFma {
  def BinaryLTLFma(nfma1: Expr, nfma2: Expr): Expr
}
