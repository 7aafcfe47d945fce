/*
 * Collects the old-state variables mentioned in an assertion by threading an accumulator list
 * through its formula parts, delegating to Expr.oldvrs and the shared exceptionsOldvrs helper.
 * Call and skip-call assertions add nothing, and contract assertions visit the optional
 * precondition before the instantiation list.
 */
package kiv.expr

import kiv.prog._
import OldvarsExpr._

// todo: contractassertion: really no op-list in the instlist?
trait OldvarsAssertion {
  self:Assertion =>
  def oldvrs (vars : List[Xov]) : List[Xov] = (this: @unchecked) match {
    case InvariantAssertion(_, invariant, exceptions, optwfbound) =>
      val rfm = optwfbound map(_.oldvrs(vars)) getOrElse vars
      invariant.oldvrs(exceptionsOldvrs(rfm, exceptions))
    case AssumeInvariantAssertion(_, invariant, exceptions, optwfbound) =>
      val rfm = optwfbound map(_.oldvrs(vars)) getOrElse vars
      invariant.oldvrs(exceptionsOldvrs(rfm, exceptions))
    case WfAssertion(_, wfbound) =>
      wfbound.oldvrs(vars)
    case StructAssertion(_, structbound) =>
      structbound.oldvrs(vars)
    case AnyCutAssertion(_, cutfma) =>
      cutfma.oldvrs(vars)
    case CallAssertion(_) =>
      vars
    case SkipCallAssertion(_) =>
      vars
    case ContractAssertion(_, _, _, _, inst, pre) =>
      val vars0 = pre match {
        case Some(f) => f.oldvrs(vars)
        case _ => vars
      }
      inst.oldvrs(vars0)
  }
}
