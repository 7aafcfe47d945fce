package kiv.expr

import kiv.instantiation.Instlist
import kiv.prog._

/**
 * Applies a type substitution to each kind of program assertion, rebuilding through ProgConstrs or
 * the case constructors. Most cases hand back the assertion itself when the substituted parts come
 * back unchanged. Call and skip-call assertions hold nothing to substitute, and cut assertions are
 * always rebuilt through the instance's own AnyCutAssertion method.
 */
trait TypeSubstAssertion { self : Assertion =>
  def tysubst(tysub : Map[TyOv, Type]) : Assertion = self match {
    case InvariantAssertion(scope, inv, ex, wfbound) =>
      val sinv = inv.tysubst(tysub)
      val swfb = wfbound.map(_.tysubst(tysub))
      val sexceptions = ex.map(_.tysubst(tysub))
      // The formula is compared by reference, but the optional bound and the exception list are
      // compared by equality. So results that are equal but freshly built still keep this.
      if ((inv eq sinv) && (wfbound == swfb) && (ex == sexceptions)) this
      else ProgConstrs.mkinvariantassert(scope, sinv, sexceptions, swfb)
    case AssumeInvariantAssertion(scope, inv, ex, wfbound) =>
      val sinv = inv.tysubst(tysub)
      val swfb = wfbound.map(_.tysubst(tysub))
      val sexceptions = ex.map(_.tysubst(tysub))
      if ((inv eq sinv) && (wfbound == swfb) && (ex == sexceptions)) this
      else ProgConstrs.mkassumeinvariantassert(scope, sinv, sexceptions, swfb)
    case ca : AnyCutAssertion =>
      val scfm = cutfma.tysubst(tysub)
      ca.AnyCutAssertion(ca.scope, scfm)
    case WfAssertion(scope, wfbound) =>
      val swfb = wfbound.tysubst(tysub)
      if (wfbound eq swfb) this else ProgConstrs.mkwfassert(scope, swfb)
    case StructAssertion(scope, structbound) =>
      val sstb = structbound.tysubst(tysub)
      if (structbound eq sstb) this else ProgConstrs.mkstructassert(scope, sstb)
    case CallAssertion(_) => this
    case SkipCallAssertion(_) => this
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      val sinst : Instlist = inst.tysubst(tysub)
      val sfollowupAssert = followupAssert.map(_.tysubst(tysub))
      // The instantiation list is compared by equality because Instlist.tysubst always builds a
      // new Instlist. The follow-up assertion is compared by reference.
      if ((sinst == inst) && (sfollowupAssert eq followupAssert)) this
      else new ContractAssertion(scope, specname, instname, lemmaname, sinst, sfollowupAssert)
  }
}
