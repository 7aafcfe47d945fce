package kiv.simplifier

import kiv.expr.Expr
import kiv.kivstate.Options

/**
 * Simplification of a single formula with a structured sequent as context.
 */
trait SimplifyFmaExpr { this: Expr =>
  /**
   * Simplifies this formula (standing in the antecedent if antep) with the simplifier rules of
   * simpstuff and the formulas of strseq and extrafmas (assumed to hold) as context; the formulas
   * inseqs are not used as context. Returns the simplified formula and the rules used.
   */
  def do_simplify_fma(antep: Boolean, discardp: Boolean, dlprogp: Boolean, inseqs: List[Expr], strseq: Structseq,
                      extrafmas: List[Expr], simpstuff: Datasimpstuff, forwardinfo: Forwardsimpinfo,
                      options: Options): Anystructsimpfmares = {
    val used = SimpUsedEnv.emptySimpUsedEnv(forwardinfo.alreadyforwardedfmas, false, simpstuff.selvt, false)
    val context = if (extrafmas.isEmpty) strseq else strseq.setAntothers(extrafmas ::: strseq.antothers)
    simpstuff.dsimplist.maybe_install_rewrite_functions
    forwardinfo.theforwardrules.maybe_install_forward_functions()
    val env = SimpExpEnv(context, antep, discardp, dlprogp, true, 1, used)
    val res = env.simplify_expr0_check(this, inseqs)
    Structsimpfmares(res, used.usedrules.distinct)
  }
}
