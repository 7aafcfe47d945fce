package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Basicfuns.fail
import RuleHeuristic.apply_first_rule_main

/**
 * Induction at the start of a proof: on a main goal that has no induction hypothesis yet.
 */
object Induction {
  def h_induction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.indhypinfos.nonEmpty) fail
    else apply_first_rule_main("induction", List("induction"), seq, goalinfo, devinfo)
}
