package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Basicfuns.fail
import RuleHeuristic.apply_first_rule_main

/**
 * Use of induction hypotheses (heuristic side of kiv.rule.VDInduction): on main goals that have
 * an induction hypothesis, apply it ("apply VD induction") or a proof lemma ("apply proof lemma").
 */
object VDInduction {
  /** The hypotheses are kept in the goal infos; nothing to prepare. */
  def init_h_apply_vdinduction(devinfo: Devinfo): Devinfo = devinfo

  def h_apply_vdinduction(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.indhypinfos.isEmpty) fail
    else apply_first_rule_main("apply VD induction", List("apply VD induction"), seq, goalinfo, devinfo)

  def h_apply_proof_lemma(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    apply_first_rule_main("proof lemma", List("apply proof lemma"), seq, goalinfo, devinfo)
}
