package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Basicfuns.fail
import RuleHeuristic.apply_first_rule_main

/**
 * Structural induction at the start of a proof: on a main goal that has no induction hypothesis yet.
 */
object StructuralInduction {
  def h_structural_induction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.indhypinfos.nonEmpty) fail
    else apply_first_rule_main("structural induction", List("structural induction"), seq, goalinfo, devinfo)
}
