package kiv.expr

/**
 * Temporal formulas with two arguments: Until, Unless, Sustains (BinaryLTLFma) and Tlprefix.
 */
abstract class BinaryTLFma extends Expr {
  override def fma1: Expr
  override def fma2: Expr
  /** Rebuilds this kind of formula; returns this when both arguments are the identical objects. */
  def BinaryTLFma(nfma1: Expr, nfma2: Expr): Expr
}
