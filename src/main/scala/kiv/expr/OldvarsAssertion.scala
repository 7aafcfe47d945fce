package kiv.expr

import kiv.prog._
import OldvarsExpr._

// todo: contractassertion: really no op-list in the instlist?
trait OldvarsAssertion {
  self:Assertion =>
  def oldvrs (vars : List[Xov]) = (this: @unchecked) match {
    case InvariantAssertion(_, invariant, exceptions, optwfbound) =>
      // The optional bound is scanned first, then the exceptions, then the invariant.
      val rfm = optwfbound map(_.oldvrs(vars)) getOrElse vars
      invariant.oldvrs(exceptionsOldvrs(rfm, exceptions))
    case AssumeInvariantAssertion(invariant, exceptions, optwfbound) =>
      val rfm = optwfbound map(_.oldvrs(vars)) getOrElse vars
      invariant.oldvrs(exceptionsOldvrs(rfm, exceptions))
    case WfAssertion(wfbound) =>
      wfbound.oldvrs(vars)
    case StructAssertion(structbound) =>
      structbound.oldvrs(vars)
    case AnyCutAssertion(cutfma) =>
      cutfma.oldvrs(vars)
    // Call assertions add no old variables.
    case CallAssertion(callpred, stabvars) =>
      vars
    case SkipCallAssertion(callpred, stabvars) =>
      vars
    case ContractAssertion(inst, fname, callpred, calleeposs, measureinst, pre) =>
      // A missing precondition leaves vars unchanged before inst is scanned.
      val vars0 = pre match {
        case Some(f) => f.oldvrs(vars)
        case _ => vars
      }
      inst.oldvrs(vars0)
  }
}
