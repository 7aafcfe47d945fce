package kiv.expr

import kiv.prog._
import kiv.util.Typeerror

trait SubstReplAssertion {
  self: Assertion =>

  /**
   * Substitutes the terms for the variables (position by position) in the formulas of the
   * assertion, as Expr.subst_expr does for an expression; returns this if nothing changed.
   */
  def subst_assertion(vars: List[Xov], terms: List[Expr], trp: Boolean, substeqp: Boolean): Assertion = {
    if (vars.length != terms.length)
      throw Typeerror(List("subst_assertion: " + vars.length + " variables, but " + terms.length + " terms"))
    inst_assertion(vars.zip(terms).toMap, Map.empty, trp, substeqp)
  }
}
