/*
 * Collects the variables in an assertion's formulas by threading one accumulator list through
 * Expr.allvrs, so the result extends the given vars rather than replacing them.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsAssertion {
  self : Assertion =>

  /**
   * Adjoins all variables of the formulas of the assertion (free and bound) to vars.
   */
  def allvrs(vars : List[Xov]) : List[Xov] = {
    def fmas(vs : List[Xov], es : List[Expr]) : List[Xov] = es.foldLeft(vs)((v, e) => e.allvrs(v))
    this match {
      case InvariantAssertion(_, invariant, exceptions, optwfbound) =>
        fmas(vars, invariant :: exceptions.map(_.fma) ::: optwfbound.toList)
      case AssumeInvariantAssertion(_, invariant, exceptions, optwfbound) =>
        fmas(vars, invariant :: exceptions.map(_.fma) ::: optwfbound.toList)
      case WfAssertion(_, wfbound) => wfbound.allvrs(vars)
      case StructAssertion(_, structbound) => structbound.allvrs(vars)
      case cut : AnyCutAssertion => cut.cutfma.allvrs(vars)
      case ContractAssertion(_, _, _, _, inst, followupAssert) =>
        // A contract adds each variable of its instance together with the variables of its term,
        // and its follow-up assertion, if present, then extends that list.
        val withinst = inst.subst.foldLeft(vars)((v, xt) => xt._2.allvrs(Primitive.adjoin_eq(xt._1, v)))
        followupAssert.map(_.allvrs(withinst)).getOrElse(withinst)
      // Call and skip-call assertions have no formulas.
      case _ => vars
    }
  }
}
