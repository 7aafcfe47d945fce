package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import RuleHeuristic.apply_first_rule_main

/**
 * Conditionals of programs: first the branches decided by the goal (if positive/negative), then
 * (for the split variants) the case split on the test.
 */
object Conditional {
  val decided_rules = List("if positive right", "if negative right", "if positive left", "if negative left")

  def h_conditional(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("conditional", decided_rules, seq, goalinfo, devinfo)

  def h_conditional_r_split(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("conditional right split", decided_rules :+ "if right", seq, goalinfo, devinfo)

  def h_conditional_l_split(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("conditional left split", decided_rules :+ "if left", seq, goalinfo, devinfo)
}
