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

  /**
   * The current main goal and another open main goal with the same induction hypothesis, one of
   * them with a subset of the other's main formulas: the more general one becomes a proof lemma of
   * the other (kiv.rule.Prooflemma.sequencing_prooflemma; the rule "apply proof lemma" without an
   * argument only asks the user to select a node).
   */
  def h_apply_proof_lemma(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else {
      val current = devinfo.devinfosysinfo.currentgoal
      val others = devinfo.devinfoseqinfo.zipWithIndex.collect { case (g, i) if g.goaltype == Maingoaltype && i + 1 != current => i + 1 }
      kiv.util.Primitive.tryf((other: Int) => kiv.rule.Prooflemma.sequencing_prooflemma("proof lemma", devinfo, other, current), others)
    }
}
