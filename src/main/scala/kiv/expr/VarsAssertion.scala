/*
 * Collects the Xov values mentioned by each kind of assertion into an accumulator; vars starts
 * from Nil and returns the result through nreverse.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Destrfuns._

trait VarsAssertion { this : Assertion =>

  def vars: List[Xov] = nreverse(vrs(Nil)) 

  def vrs(vars : List[Xov]) : List[Xov] =
    this match {
      case assertion : InvariantAssertion =>
	// The optional bound is visited first, then the exception formulas, then the invariant; with
	// no bound the accumulator passes on unchanged.
	assertion.invariant.vrs(Vars.exceptions_vrs(assertion.optwfbound map (_ vrs vars) getOrElse vars, assertion.exceptions))
      case AssumeInvariantAssertion(_, invariant, exceptions, optwfbound) =>
	invariant.vrs(Vars.exceptions_vrs(optwfbound map (_ vrs vars) getOrElse vars, exceptions))
      case WfAssertion(_, wfbound) =>
	wfbound.vrs(vars)
      case StructAssertion(_, structbound) =>
        structbound.vrs(vars)
      case AnyCutAssertion(_, cutfma) =>
        cutfma.vrs(vars)
      case CallAssertion(_) =>
        vars
      case SkipCallAssertion(_) =>
        vars
      case ContractAssertion(_, _, _, _, inst, optfollowup) =>
        inst.vrs_insttermlist(if (optfollowup.isEmpty) vars else optfollowup.get.vrs(vars))
    }

}
