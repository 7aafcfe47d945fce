package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.rule.{Anyrule, Fmapos, Fmaposarg}
import kiv.tlrule.TLRules
import kiv.util.Basicfuns.fail
import kiv.util.Brancherror
import kiv.util.Primitive._

/**
 * TL heuristics that execute the programs of temporal program formulas with the rule lists of
 * TLPrestep, at the program positions TLPrestep.prestep_all_progposses finds:
 *
 * tl call: a leading procedure call is replaced by the procedure's body (tl call left/right)
 * tl symbolic exec: the non-splitting rules, first those without a step, then the stepping ones
 *                   (the temporal counterpart of "symbolic execution")
 * tl exec-unwind: a leading loop is unwound, in every state it is reached in (unlike "tl unwind",
 *                 which keeps to once for the same program)
 */
object TLExecution {

  private def get_rules(rulenames : List[String], rule_postfix : String) : List[Anyrule] =
    for (rule_name <- rulenames)
      yield TLRules.all_tl_rules.find(_.name == rule_name + rule_postfix).getOrElse(throw new Brancherror)

  val call_rule_names : List[String] = List("tl call")
  val call_left_rules : List[Anyrule] = get_rules(call_rule_names, " left")
  val call_right_rules : List[Anyrule] = get_rules(call_rule_names, " right")

  val symbolic_exec_left_rules : List[Anyrule] = TLPrestep.nostep_nosplit_left_rules ::: TLPrestep.step_nosplit_left_rules
  val symbolic_exec_right_rules : List[Anyrule] = TLPrestep.nostep_nosplit_right_rules ::: TLPrestep.step_nosplit_right_rules

  /* the first rule of the left or right list that applies at the first program position where one applies */
  private def heu_exec(left_rules : List[Anyrule], right_rules : List[Anyrule], heuname : String,
                       seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail
    else tryf((fpos : Fmapos) => TLPrestep.heu_prestep_h(if (fpos.theloc.leftlocp) left_rules else right_rules,
                                                        seq, goalinfo, devinfo, Fmaposarg(fpos), heuname),
              TLPrestep.prestep_all_progposses(seq, goalinfo))

  def h_tl_call(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    heu_exec(call_left_rules, call_right_rules, "tl call", seq, goalinfo, devinfo)

  def h_tl_symbolic_exec(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    heu_exec(symbolic_exec_left_rules, symbolic_exec_right_rules, "tl symbolic exec", seq, goalinfo, devinfo)

  def h_tl_exec_unwind(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    heu_exec(TLPrestep.prestep_unwind_left_rules, TLPrestep.prestep_unwind_right_rules, "tl exec-unwind", seq, goalinfo, devinfo)
}
