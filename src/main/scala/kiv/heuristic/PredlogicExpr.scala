package kiv.heuristic

import kiv.expr.{Expr, Xov}

/**
 * Matching of terms for the quantifier heuristics (Predlogic): quantifier lists map variables to
 * their kind (1: may be instantiated freely, 0: fixed, as after an existential quantifier in the
 * antecedent; missing: free variable of the goal).
 */
trait PredlogicExpr {
  self: Expr =>

  /**
   * This term (of a pattern, quantifiers p_q) can match the term f (of a formula, quantifiers
   * f_q): a variable that may be instantiated matches any term (on either side); otherwise
   * applications of the same function must match argumentwise, and other terms must be equal.
   */
  def flop_match_term(p_q: List[(Xov, Int)], f: Expr, f_q: List[(Xov, Int)]): Boolean =
    if (this.xovp && Predlogic.quant_type(this, p_q) == 1) true
    else if (f.xovp && Predlogic.quant_type(f, f_q) == 1) true
    else if (this.app && f.app)
      this.fct == f.fct && this.termlist.length == f.termlist.length &&
        Predlogic.flop_match_termstar(this.termlist, p_q, f.termlist, f_q)
    else this == f
}
