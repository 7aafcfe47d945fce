/*
 * Applies the rg weakening rule through the heuristic switch, but only when the rule's own check
 * accepts the goal; otherwise it fails.
 */
package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.RgWeakeningRule
import kiv.util._

object RGWeakening {

  def h_rg_weakening(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (RgWeakeningRule.check(seq, goalinfo, devinfo).oktestresp) {
      HeuristicSwitch.heu_apply("rg weakening", "rg weakening", seq, goalinfo, devinfo)
    } else throw Basicfuns.fail
  
}
