/*
 * Each heuristic first runs a cheap syntactic test on the goal sequent and fails at once if it
 * does not hold; otherwise apply_first_rule_main tries the given rule names in list order. The pl
 * variants run only when every formula is a pl formula, the dl variant only when some formula is
 * not.
 */
package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Basicfuns.fail
import RuleHeuristic.apply_first_rule_main

/**
 * Case distinctions: on if-then-else terms, on propositional connectives (pl), and on programs (dl).
 */
object CaseDistinction {

  /**
   * Searches the whole expression tree, so an if-then-else term nested deep inside an argument
   * also counts.
   */
  private def has_ite_expr(e: kiv.expr.Expr): Boolean = e.itep || e.subexprs.exists(has_ite_expr)

  private def has_ite(seq: Seq): Boolean = (seq.ant ::: seq.suc).exists(has_ite_expr)

  /**
   * An empty sequent gives false, so the pl variants go on to their rules and h_dl_cased fails.
   */
  private def has_prog(seq: Seq): Boolean = (seq.ant ::: seq.suc).exists(phi => !phi.is_pl_fma)

  def h_ite_split(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!has_ite(seq)) fail else apply_first_rule_main("if-then-else split", List("case distinction"), seq, goalinfo, devinfo)

  def h_pl_cased(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (has_prog(seq)) fail
    else apply_first_rule_main("pl case distinction", List("disjunction left", "implication left", "case distinction"), seq, goalinfo, devinfo)

  /**
   * Adds equivalence left, conjunction right and equivalence right to the rules of h_pl_cased, all
   * tried before the generic case distinction.
   */
  def h_pl_cased_strong(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (has_prog(seq)) fail
    else apply_first_rule_main("strong pl case distinction",
      List("disjunction left", "implication left", "equivalence left", "conjunction right", "equivalence right", "case distinction"),
      seq, goalinfo, devinfo)

  def h_dl_cased(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (!has_prog(seq)) fail
    else apply_first_rule_main("dl case distinction", List("disjunction left", "implication left", "case distinction"), seq, goalinfo, devinfo)
}
