package kiv.rewrite

import kiv.expr._
import kiv.instantiation.FindInstsBasic
import kiv.simplifier.{Predsimpl, SimpExpEnv}
import kiv.util.Basicfuns.orl

/**
 * Applies the installed simplifier rules (see InstallCode.maybe_install_rewrite_functions) to a
 * term. A rule applies if its left side matches the term (modulo the installed AC laws) and all its
 * instantiated conditions hold in the simplifier environment; features restrict antecedent rules
 * (as, las) to antecedent formulas and succedent rules (ss, lss) to succedent formulas at top
 * level. The results are null when no rule applies.
 */
object Rewriting {

  private def feature_allows(ru: Predsimpl, term: Expr, expenv: SimpExpEnv): Boolean =
    !ru.csimprule.csimpseqwithfeaturep || (ru.csimprule.thefeature match {
      case "as" | "las" => expenv.toplevelp && expenv.antep
      case "ss" | "lss" => expenv.toplevelp && !expenv.antep
      case _ => true
    })

  /**
   * Tries the rule on term; the instantiated right side, or null.
   */
  def apply_rule(ru: Predsimpl, term: Expr, expenv: SimpExpEnv): Expr =
    if (!feature_allows(ru, term, expenv)) null
    else orl({
      val inst = FindInstsBasic.match_term(ru.varlist, ru.predcomplexfma, term, InstallCode.current_acilist)
      val conds = ru.conditionlist.map(_.inst(inst.subst, inst.tysubst, true, false))
      if (conds.forall(expenv.holds)) {
        expenv.env_used.adjoinusedrule(ru.csimprule)
        ru.predsimplfma.inst(inst.subst, inst.tysubst, true, false)
      } else null
    }, null)

  /**
   * Rewrites term with the first applicable rule of the installed rules; null if none applies.
   */
  def apply_rules(term: Expr, expenv: SimpExpEnv): Expr = {
    var rules = InstallCode.current_simpllist.rules_for(term)
    var res: Expr = null
    while (res == null && rules.nonEmpty) {
      res = apply_rule(rules.head, term, expenv)
      rules = rules.tail
    }
    res
  }

  /** Rewrites the application of fct to args; null if no rule applies. */
  def apply_n(fct: InstOp, args: List[Expr], expenv: SimpExpEnv): Expr =
    apply_rules(ExprConstrs.mkap(fct, args), expenv)
}
