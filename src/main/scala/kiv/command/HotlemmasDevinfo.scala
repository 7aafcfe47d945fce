/*
 * Applies a named lemma as an interactive proof step. It builds an apply-lemma argument, requires
 * a goal state, and sets a backtrack point on the current tree before applying the rule.
 */
package kiv.command

import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.proof.{GoalinfoFct, Seq}
import kiv.rule.{ApplyLemmaarg, Oktestres}
import kiv.util.Basicfuns.fail

trait HotlemmasDevinfo{
  self: Devinfo =>

  def devinput_hotlemmas : Devinfo = fail

  def devinput_hotlemmas_arg(lemname : String, specname : String, instname : String) =
  {
    // An empty specname means no specification and instance are given. The lemma gets a null
    // sequence and an empty instantiation.
    val rule_arg = ApplyLemmaarg(if (specname == "") None else Some(specname, instname), lemname, Seq.null_seq, Instlist(Map(),Map()), false)
    val apply_arg = Applyrulecmdparam(false, "apply lemma", rule_arg, GoalinfoFct.interactive_heu, Oktestres)
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val c_tree = unit_info.unitinfoctree
    val seq_info = unit_info.unitinfoseqinfo
    val base = unit_info.unitinfobase
    if (!sysinfo.sysstate.isInstanceOf[Goalstate]) fail
    // Set before the rule is applied, so it records the tree, goal infos and base as they were
    // before the lemma.
    val sysinfo1 = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base)
    set_devinfosysinfo(sysinfo1).devinput_apply_rule_arg(apply_arg)
  }
}
