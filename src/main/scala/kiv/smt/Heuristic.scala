/*
 * Wraps HeuristicSwitch.heu_switch for SMT, partially applied to a timeout passed as Intboolarg
 * with flag true.
 */
package kiv.smt

import kiv.heuristic.HeuristicSwitch
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.Intboolarg
import kiv.kivstate.Devinfo

object Heuristic {

  def apply(timeout : Int)(seq:Seq,goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    HeuristicSwitch.heu_switch("SMT", Some(Intboolarg(timeout, true)), None, "SMT", seq, goalinfo, devinfo)
  }
}
