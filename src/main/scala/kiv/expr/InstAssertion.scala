/*
 * Pushes a substitution of variables by expressions, plus a type substitution, into every formula
 * that a program assertion carries. Both methods do this by matching on the assertion kind and
 * instantiating each inner formula, optional bound and exception specification. When every part
 * comes back unchanged, the assertion itself is returned; otherwise it is rebuilt through
 * ProgConstrs or the case-class constructor. inst_assertion passes the trp and substeqp flags
 * through unchanged. tlinst is the variant used by program instantiation, where the flags are
 * fixed to true and false.
 */
package kiv.expr

import kiv.prog._

trait InstAssertion {
  self:Assertion =>
    //Instantiates the formulas of an assertion; returns this if nothing changed
    def inst_assertion(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) : Assertion = self match {
      // The invariant is checked by reference equality, while the optional well-founded bound and
      // the list of exception specifications are checked with ==. So an instantiation that is
      // equal in structure but produces fresh objects still counts as unchanged.
      case InvariantAssertion(scope, invariant, exceptions, wfbound) => {
        val (sinv, swfb) = (invariant.inst_expr(subst, tysubst, trp, substeqp),
          wfbound.map(_.inst_expr(subst, tysubst, trp, substeqp)))
        val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, trp, substeqp))
        if ((invariant eq sinv) && (wfbound == swfb) && sexceptions == exceptions)
          self
        else
          ProgConstrs.mkinvariantassert(scope, sinv, sexceptions, swfb)
      }
      case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) => {
        val (sinv, swfb) = (invariant.inst_expr(subst, tysubst, trp, substeqp),
          wfbound.map(_.inst_expr(subst, tysubst, trp, substeqp)))
        val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, trp, substeqp))
        if ((invariant eq sinv) && (wfbound == swfb) && sexceptions == exceptions)
          self
        else
          ProgConstrs.mkassumeinvariantassert(scope, sinv, sexceptions, swfb)
      }
      // A cut assertion is rebuilt every time through the instance's own AnyCutAssertion method,
      // keeping its scope. There is no check for an unchanged formula here.
      case anycut: AnyCutAssertion =>
        {
          val scfm = anycut.cutfma.inst_expr(subst, tysubst, trp, substeqp)
          anycut.AnyCutAssertion(anycut.scope, scfm)
        }
      case WfAssertion(scope, wfbound) => {
        val swfb = wfbound.inst_expr(subst, tysubst, trp, substeqp)
        if (wfbound eq swfb)
          self
        else
          ProgConstrs.mkwfassert(scope, swfb)
      }
      case StructAssertion(scope, structbound) => {
        val sstb = structbound.inst_expr(subst, tysubst, trp, substeqp)
        if (structbound eq sstb)
          self
        else
          ProgConstrs.mkstructassert(scope, sstb)
      }
      // Call and skip-call assertions hold only a name and no formula, so the substitution has
      // nothing to act on.
      case CallAssertion(name) =>
        self
      case SkipCallAssertion(name) =>
        self
      // The terms of the contract's instantiation list are themselves instantiated, and the
      // optional follow-up assertion is handled by recursing with the same flags. Scope, spec,
      // name and lemma name are copied as they are.
      case ContractAssertion(scope, specname, name, lemmaname, inst, followupAssert) => {
        val sinstli = inst.inst_instlist(subst, tysubst, trp, substeqp)
        val sfollowupAssert = followupAssert.map(_.inst_assertion(subst, tysubst, trp, substeqp))
        if (sinstli == inst && (sfollowupAssert eq followupAssert))
          self
        else
          new ContractAssertion(scope, specname, name, lemmaname, sinstli, sfollowupAssert)
      }
    }

    // Same case analysis as inst_assertion, but every formula is instantiated with trp = true and
    // substeqp = false. The flags therefore cannot be chosen by the caller.
    def tlinst(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type]): Assertion =
      self match {
        case InvariantAssertion(scope, invariant, exceptions, wfbound) => {
          val (sinv, swfb) = (invariant.inst_expr(subst, tysubst, true, false), wfbound.map(_.inst_expr(subst, tysubst, true, false)))
          val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, true, false))
          if ((invariant eq sinv) && (wfbound == swfb) && (exceptions == sexceptions))
            self
          else
            ProgConstrs.mkinvariantassert(scope, sinv, sexceptions, swfb)
        }
        case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) => {
          val (sinv, swfb) = (invariant.inst_expr(subst, tysubst, true, false), wfbound.map(_.inst_expr(subst, tysubst, true, false)))
          val sexceptions = exceptions.map(_.inst_exc(subst, tysubst, true, false))
          if ((invariant eq sinv) && (wfbound == swfb) && (exceptions == sexceptions))
            self
          else
            ProgConstrs.mkassumeinvariantassert(scope, sinv, sexceptions, swfb)
        }
        case anycut: AnyCutAssertion =>
        {
          val scfm = anycut.cutfma.inst_expr(subst, tysubst, true,false)
          anycut.AnyCutAssertion(anycut.scope, scfm)
        }
        case WfAssertion(scope, wfbound) => {
          val swfb = wfbound.inst_expr(subst, tysubst, true, false)
          if (wfbound eq swfb)
            self
          else
            ProgConstrs.mkwfassert(scope, swfb)
        }
        case StructAssertion(scope, structbound) => {
          val sstb = structbound.inst_expr(subst, tysubst, true, false)
          if (structbound eq sstb)
            self
          else
            ProgConstrs.mkstructassert(scope, sstb)
        }
        case CallAssertion(name) =>
          self
      case SkipCallAssertion(name) =>
        self
      case ContractAssertion(scope, specname, name, lemmaname, inst, followupAssert) =>
        val sinstli = inst.inst_instlist(subst, tysubst, true, false)
        // The follow-up recurses through tlinst rather than inst_assertion, so nested assertions
        // keep the fixed flags.
        val sfollowupAssert = followupAssert.map(_.tlinst(subst, tysubst))
        if(sinstli == inst && (sfollowupAssert eq followupAssert))
          self
        else
          new ContractAssertion(scope, specname, name, lemmaname, sinstli, sfollowupAssert)

      }

}
