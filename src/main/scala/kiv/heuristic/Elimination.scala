package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import RuleHeuristic.apply_first_rule_main

/**
 * Elimination of operations by elimination lemmas (rule "apply elim lemma"); the variable
 * variant first substitutes equations that define a variable.
 */
object Elimination {
  def h_elimination(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("elimination", List("apply elim lemma"), seq, goalinfo, devinfo)

  def h_elimination_var(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("var elimination", List("subst equation", "apply elim lemma"), seq, goalinfo, devinfo)
}
