package kiv.expr

/**
 * The quantifiers All and Ex.
 */
abstract class Quantifier extends Binder {
  /** Rebuilds this kind of quantifier; returns this when both parts are the identical objects. */
  def Quantifier(rvl: List[Xov], rbody: Expr): Quantifier
  def Quantifier_noeqcheck(rvl: List[Xov], rbody: Expr): Quantifier
  override def quantp = true
}
