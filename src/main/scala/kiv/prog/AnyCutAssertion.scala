package kiv.prog

import kiv.expr._

/**
 * Assertions that carry a formula (cutfma): CutAssertion, GenCutAssertion, EstablishAssertion,
 * AssumeAssertion and WeakAssumeAssertion. AnyCutAssertion rebuilds the same kind of assertion
 * with a new scope and formula.
 */
abstract class AnyCutAssertion extends Assertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion
}

object AnyCutAssertion {
  def unapply(a : AnyCutAssertion) : Option[(AssertionScope, Expr)] = Some((a.scope, a.cutfma))
}
