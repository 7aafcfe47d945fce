/*
 * Maps assertions attached to programs under a Sigmap, in a simple and a full variant. Invariant,
 * assume-invariant, wellfoundedness and structural assertions have their formulas and bounds
 * mapped, and are returned as is when nothing changed. Call and skip-call assertions pass through,
 * and cut assertions are rebuilt around the mapped cut formula. Contract assertions get a new
 * instantiation and mapped follow-up assertions. In the full variant exception specifications and
 * instantiating terms still use the simple mapping; only formulas, bounds and follow-ups use
 * ap_hmap.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.instantiation.Instlist
import kiv.prog.ProgConstrs._

trait ApplyMappingAssertion { this: Assertion =>

  def ap_simplehmap(hmap : Sigmap) : Assertion = this match {
    case i@InvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.ap_simplehmap_fma(hmap)
      // A mapped bound is a list of expressions; wrapping the old bound in a one-element list lets
      // the comparison detect a bound that mapped to itself.
      val swfb = wfbound.map(_.ap_simplehmap(hmap))
      val sexceptions = exceptions map (_.ap_simplehmap(hmap))
      // The invariant is compared by reference, so an equal but newly built formula still leads to
      // a new assertion. When rebuilt, the new bound is the head of the mapped list.
      if((invariant eq sinv) && (wfbound.map(List[Expr](_)) == swfb) && (exceptions == sexceptions)) this
      else InvariantAssertion(scope, sinv, sexceptions, swfb.map(_.head))
    case i@AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.ap_simplehmap_fma(hmap)
      val swfb = wfbound.map(_.ap_simplehmap(hmap))
      val sexceptions = exceptions map (_.ap_simplehmap(hmap))
      if((invariant eq sinv) && (wfbound.map(List[Expr](_)) == swfb) && (exceptions == sexceptions)) this
      else AssumeInvariantAssertion(scope, sinv, sexceptions, swfb.map(_.head))
    case i : AnyCutAssertion =>
      // The cut assertion is always rebuilt through its own AnyCutAssertion constructor with the
      // mapped formula.
      val scfm = cutfma.ap_simplehmap_fma(hmap)
      i.AnyCutAssertion(i.scope, scfm)
    case i@WfAssertion(scope, wfbound) =>
      val swfb = wfbound.ap_simplehmap(hmap)
      // The assertion is kept if the bound maps to exactly itself; otherwise the head of the
      // mapped list becomes the new bound.
      if(List(wfbound)==swfb) this
      else mkwfassert(scope, swfb.head)
    case i@StructAssertion(scope, wfbound) =>
      val sstb = wfbound.ap_simplehmap(hmap)
      if(List(wfbound)==sstb) this
      else mkstructassert(scope, sstb.head)
    case i@CallAssertion(_) =>
      this
    case i@SkipCallAssertion(_) =>
      this
    case i@ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      // Each instantiated variable may map to several variables; zip pairs them positionally with
      // the simply mapped terms of its instantiating expression, up to the shorter list, and all
      // pairs form the new substitution. Type substitutions are kept.
      val mapsubst = inst.subst.flatMap(vt => vt._1.ap_hmap_xov(hmap).zip(vt._2.ap_simplehmap(hmap)).toMap)
      val mapFollowupAssert = followupAssert.map(_.ap_simplehmap(hmap))
      ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, inst.tysubst), mapFollowupAssert)
  }

  def ap_hmap(hmap : Sigmap) : Assertion = this match {
    case i@InvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.ap_hmap_fma(hmap)
      val swfb = wfbound.map(_.ap_hmap(hmap))
      val sexceptions = exceptions map (_.ap_simplehmap(hmap))
      // A fully mapped bound is a pair of optional program and terms, so "unchanged" means no
      // program and the bound itself as the single term.
      if((invariant eq sinv) && (wfbound.map(bound => (None, List(bound))) == swfb) && (sexceptions == exceptions)) this
      else InvariantAssertion(scope, sinv, sexceptions, swfb.map(_._2.head))
    case i@AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) =>
      val sinv = invariant.ap_hmap_fma(hmap)
      val swfb = wfbound.map(_.ap_hmap(hmap))
      val sexceptions = exceptions map (_.ap_simplehmap(hmap))
      if((invariant eq sinv) && (wfbound.map(bound => (None, List(bound))) == swfb) && (sexceptions == exceptions)) this
      else AssumeInvariantAssertion(scope, sinv, sexceptions, swfb.map(_._2.head))
    case i : AnyCutAssertion =>
      val scfm = i.cutfma.ap_hmap_fma(hmap)
      i.AnyCutAssertion(i.scope, scfm)
    case i@WfAssertion(scope, wfbound) =>
      val swfb = wfbound.ap_hmap(hmap)
      // Same test as for invariants: no program and the bound itself means the assertion is
      // reused.
      if((None, List(wfbound))==swfb) this
      else mkwfassert(scope, swfb._2.head)
    case i@StructAssertion(scope, wfbound) =>
      val sstb = wfbound.ap_hmap(hmap)
      if((None, List(wfbound))==sstb) this
      else mkstructassert(scope, sstb._2.head)
    case i@CallAssertion(_) =>
      this
    case i@SkipCallAssertion(_) =>
      this
    case i@ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      //variables of the instantiation are mapped, the instantiating expressions are mapped simply
      val mapsubst = inst.subst.flatMap(vt => vt._1.ap_hmap_xov(hmap).zip(vt._2.ap_simplehmap(hmap)).toMap)
      // Follow-up assertions are mapped with the full mapping, unlike the instantiating terms.
      val mapFollowupAssert = followupAssert.map(_.ap_hmap(hmap))
      ContractAssertion(scope, specname, instname, lemmaname, Instlist(mapsubst, inst.tysubst), mapFollowupAssert)
  }
}
