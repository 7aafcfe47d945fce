/*
 * Matches a rule-argument pattern against a concrete Rulearg by dispatching on the pair of kinds.
 * Each case hands its parts to their own matchers and threads the binding map mt through them in a
 * fixed order. Fields that are plain data are checked with guards. A pair of kinds with no case,
 * or a guard that fails, ends in fail.
 */
package kiv.mvmatch

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.Mv._
import kiv.rule._
import kiv.util.Basicfuns._

trait PatMatchingPatRulearg { self: PatRulearg =>
  /**
   * Shared element-wise matcher for formula and term lists, handing both lists to
   * PatMatching.patmatch_list with the expression matcher.
   */
  private def exprs(ps: List[PatExpr], os: List[Expr], mt: MVMatch): MVMatch =
    PatMatching.patmatch_list[PatExpr, Expr](ps, os, mt, (p, e, m) => p.patmatch(e, m))

  /**
   * The kind of rule argument must agree. Names, positions, sequents and flags must be equal; the
   * pattern parts are matched from left to right. A rule argument that is its own pattern matches
   * only an equal argument.
   */
  def patmatch(obj: Rulearg, mt: MVMatch): MVMatch = (this, obj) match {
    // This case must stay first, so that a pattern that is itself a Rulearg is decided by equality
    // before any structural case can apply.
    case (r: Rulearg, _) => if (r == obj) mt else fail
    case (PatFmaarg(pfma), Fmaarg(fma)) => pfma.patmatch(fma, mt)
    case (PatFmalistarg(pfmas), Fmalistarg(fmas)) => exprs(pfmas, fmas, mt)
    case (PatProgarg(pprog), Progarg(prog)) => pprog.patmatch_pexpr(prog, mt)
    case (PatTermarg(pterm), Termarg(term)) => pterm.patmatch(term, mt)
    case (PatVararg(pvar), Vararg(x)) => pvar.patmatch_var(x, mt)
    // The variable match runs first, and its result feeds the term match.
    case (PatVartermarg(pvar, pterm), Vartermarg(x, term)) => pterm.patmatch(term, pvar.patmatch_var(x, mt))
    case (PatRulearglist(pargs), Rulearglist(args)) =>
      PatMatching.patmatch_list[PatRulearg, Rulearg](pargs, args, mt, (p, a, m) => p.patmatch(a, m))
    case (PatTermlistarg(pterms), Termlistarg(terms)) => exprs(pterms, terms, mt)
    case (PatVarlistarg(pvars), Varlistarg(vars)) =>
      PatMatching.patmatch_list[PatExpr, Xov](pvars, vars, mt, (p, x, m) => p.patmatch_var(x, m))
    case (PatFmaposargarg(ppos, parg), Fmaposargarg(pos, arg)) if ppos == pos => parg.patmatch(arg, mt)
    case (PatFmafmaposarg(pfma, ppos), Fmafmaposarg(fma, pos)) if ppos == pos => pfma.patmatch(fma, mt)
    // Only a while invariant with Some bound and an empty last list matches here. The bound is
    // matched before the formula.
    case (PatInvariantarg(pbound, pfma, ppos), Whileinvariantarg(fma, pos, Some(bound), Nil)) if ppos == pos =>
      pfma.patmatch(fma, pbound.patmatch(bound, mt))
    case (PatSubstlistarg(psul), Substlistarg(sul)) => psul.patmatch(sul, mt)
    case (PatVdinductionarg(psul, pints), Vdinductionarg(sul, ints)) if pints == ints => psul.patmatch(sul, mt)
    case (PatIndhyparg(pindtype, ppre, ppost, pindvar, pindsubst, pindpred), Indhyparg(indtype, pre, post, indvar, indsubst, indpred))
      if pindtype == indtype && pindpred == indpred =>
      // Matching order: pre, then post, then the induction variable, then the induction
      // substitution.
      pindsubst.patmatch(indsubst, pindvar.patmatch(indvar, ppost.patmatch(post, ppre.patmatch(pre, mt))))
    case (PatRewritearg(poptspecinst, pname, pseq, psul, protatep, ppaths), Rewritearg(optspecinst, name, seq, inst, rotatep, paths))
      if poptspecinst == optspecinst && pname == name && pseq == seq && protatep == rotatep && ppaths == paths =>
      // Only the instantiation is matched, through patmatch_instlist. All other fields must be
      // equal.
      psul.patmatch_instlist(inst, mt)
    case (PatApplyLemmaarg(poptspecinst, pname, pseq, psul, paddp), ApplyLemmaarg(optspecinst, name, seq, inst, addp))
      if poptspecinst == optspecinst && pname == name && pseq == seq && paddp == addp =>
      psul.patmatch_instlist(inst, mt)
    case (PatProoflemmaarg(ppath, psul), Prooflemmaarg(path, sul)) if ppath == path => psul.patmatch(sul, mt)
    case (PatExrarg(ppos, pquant), Exrarg(pos, quant)) if ppos == pos => pquant.patmatch(quant, mt)
    case _ => fail
  }
}
