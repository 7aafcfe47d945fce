/*
 * Instantiates rule-argument patterns with the bindings of a match, one case per argument kind.
 * Each case builds the matching kiv.rule argument from instantiated formulas, terms, programs,
 * variables or substitution lists.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.rule._
import kiv.util.Typeerror

trait ApplyPatMatchPatRulearg { self: PatRulearg =>
  /**
   * Instantiates the pattern parts; fixed parts are copied. PatInvariantarg gives the while
   * invariant argument with its induction variable as bound and no exception specifications.
   */
  def apply_patmatch(mt: MVMatch): Rulearg = this match {
    // A finished rule argument is returned as it is.
    case r: Rulearg => r
    case PatFmaarg(pfma) => Fmaarg(pfma.apply_patmatch(mt))
    case PatFmalistarg(pfmas) => Fmalistarg(pfmas.map(_.apply_patmatch(mt)))
    case PatProgarg(pprog) => Progarg(pprog.apply_patmatch(mt))
    case PatTermarg(pterm) => Termarg(pterm.apply_patmatch(mt))
    // Variable positions use apply_patmatch_var, so a non-variable binding fails.
    case PatVararg(pvar) => Vararg(pvar.apply_patmatch_var(mt))
    case PatVartermarg(pvar, pterm) => Vartermarg(pvar.apply_patmatch_var(mt), pterm.apply_patmatch(mt))
    case PatRulearglist(pargs) => Rulearglist(pargs.map(_.apply_patmatch(mt)))
    case PatTermlistarg(pterms) => Termlistarg(pterms.map(_.apply_patmatch(mt)))
    case PatVarlistarg(pvars) => Varlistarg(pvars.map(_.apply_patmatch_var(mt)))
    // Positions are plain data and are copied.
    case PatFmaposargarg(pos, parg) => Fmaposargarg(pos, parg.apply_patmatch(mt))
    case PatFmafmaposarg(pfma, pos) => Fmafmaposarg(pfma.apply_patmatch(mt), pos)
    case PatInvariantarg(pbound, pfma, pos) => Whileinvariantarg(pfma.apply_patmatch(mt), pos, Some(pbound.apply_patmatch(mt)), Nil)
    case PatSubstlistarg(psul) => Substlistarg(psul.apply_patmatch(mt))
    // The integer list of a Vdinductionarg is copied.
    case PatVdinductionarg(psul, ints) => Vdinductionarg(psul.apply_patmatch(mt), ints)
    case PatIndhyparg(indtype, ppre, ppost, pindvar, pindsubst, indpred) =>
      Indhyparg(indtype, ppre.apply_patmatch(mt), ppost.apply_patmatch(mt), pindvar.apply_patmatch(mt), pindsubst.apply_patmatch(mt), indpred)
    // Rewrite and lemma arguments keep the spec instance, the name, the sequent and the flags.
    // Only the substitution list is instantiated, through apply_patmatch_instlist.
    case PatRewritearg(optspecinst, name, seq, psul, rotatep, paths) =>
      Rewritearg(optspecinst, name, seq, psul.apply_patmatch_instlist(mt), rotatep, paths)
    case PatApplyLemmaarg(optspecinst, name, seq, psul, addp) =>
      ApplyLemmaarg(optspecinst, name, seq, psul.apply_patmatch_instlist(mt), addp)
    case PatProoflemmaarg(path, psul) => Prooflemmaarg(path, psul.apply_patmatch(mt))
    case PatExrarg(pos, pquant) => Exrarg(pos, pquant.apply_patmatch(mt))
    // Any other pattern kind throws Typeerror naming its class.
    case _ => throw Typeerror(List(simpleClassName + ".apply_patmatch undefined"))
  }
}
