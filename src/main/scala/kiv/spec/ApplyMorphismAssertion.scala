/*
 * Renames an assertion's formulas, bounds and contract instantiation with a morphism, while scopes
 * and names stay. A single formula counts as unchanged only by reference identity. Lists and
 * options are compared with == because map always builds a new container.
 */
package kiv.spec

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.prog._

trait ApplyMorphismAssertion { this: Assertion =>
  /**
   * Renames the formulas and bounds of the assertion; the scope is kept. Each case returns this
   * when nothing changed.
   */
  def ap_morphism(morphism: Morphism): Assertion = this match {
    case InvariantAssertion(scope, invariant, exceptions, optwfbound) =>
      val sinv = invariant.ap_morphism(morphism)
      val sexceptions = exceptions.map(_.ap_morphism(morphism))
      val soptwfbound = optwfbound.map(_.ap_morphism(morphism))
      // The invariant is tested with eq. Exceptions and the bound are tested with ==, since
      // mapping them creates new collections even when their elements are unchanged.
      if ((sinv eq invariant) && sexceptions == exceptions && soptwfbound == optwfbound) this
      else InvariantAssertion(scope, sinv, sexceptions, soptwfbound)
    case AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound) =>
      val sinv = invariant.ap_morphism(morphism)
      val sexceptions = exceptions.map(_.ap_morphism(morphism))
      val soptwfbound = optwfbound.map(_.ap_morphism(morphism))
      if ((sinv eq invariant) && sexceptions == exceptions && soptwfbound == optwfbound) this
      else AssumeInvariantAssertion(scope, sinv, sexceptions, soptwfbound)
    // A cut is always rebuilt through the matched case's own AnyCutAssertion builder, even when
    // the formula did not change.
    case cut: AnyCutAssertion =>
      val scutfma = cut.cutfma.ap_morphism(morphism)
      cut.AnyCutAssertion(cut.scope, scutfma)
    case WfAssertion(scope, wfbound) =>
      val swfbound = wfbound.ap_morphism(morphism)
      if (swfbound eq wfbound) this else WfAssertion(scope, swfbound)
    case StructAssertion(scope, structbound) =>
      val sstructbound = structbound.ap_morphism(morphism)
      if (sstructbound eq structbound) this else StructAssertion(scope, sstructbound)
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      // Only the term substitution is renamed, on both the variable and the term side. The type
      // substitution goes unchanged into the new Instlist, and the spec, instance and lemma names
      // are kept.
      val ssubst = inst.subst.map(vt => (vt._1.ap_morphism_xov(morphism), vt._2.ap_morphism(morphism)))
      val sfollowupAssert = followupAssert.map(_.ap_morphism(morphism))
      if (ssubst == inst.subst && sfollowupAssert == followupAssert) this
      else ContractAssertion(scope, specname, instname, lemmaname, Instlist(ssubst, inst.tysubst), sfollowupAssert)
    // Call and skip-call assertions have nothing to rename.
    case _ => this
  }
}
