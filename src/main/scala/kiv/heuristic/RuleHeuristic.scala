package kiv.heuristic

import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns.{fail, orl}

/**
 * Common step of the rule based heuristics: the first of the given rules (by name, among the
 * rules of the system) whose test responds on the goal is applied on behalf of the heuristic.
 */
object RuleHeuristic {

  /** The test result of the rule on the goal (Notestres if the rule is unknown or its test fails). */
  def test_rule(rulename: String, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(() => KivRules.get_rule(rulename, devinfo.devinfosysinfo.allrulebags).check(seq, goalinfo, devinfo),
        () => Notestres)

  /** Applies the first rule of rulenames whose test responds; fails if none does. */
  def apply_first_rule(heuname: String, rulenames: List[String], seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    rulenames match {
      case Nil => fail
      case rulename :: rest =>
        val testres = test_rule(rulename, seq, goalinfo, devinfo)
        if (!testres.notestresp) HeuristicSwitch.heu_switch(rulename, None, Some(testres), heuname, seq, goalinfo, devinfo)
        else apply_first_rule(heuname, rest, seq, goalinfo, devinfo)
    }

  /** As apply_first_rule, on main goals only. */
  def apply_first_rule_main(heuname: String, rulenames: List[String], seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo =
    if (goalinfo.goaltype != Maingoaltype) fail else apply_first_rule(heuname, rulenames, seq, goalinfo, devinfo)

  /** Applies the rule with the given argument on behalf of the heuristic, if its test accepts the argument. */
  def apply_rule_arg(heuname: String, rulename: String, arg: Rulearg, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val testres = orl(() => KivRules.get_rule(rulename, devinfo.devinfosysinfo.allrulebags).checkArguments(seq, goalinfo, devinfo, arg),
                      () => Notestres)
    if (testres.notestresp) fail
    else HeuristicSwitch.heu_switch(rulename, Some(arg), Some(testres), heuname, seq, goalinfo, devinfo)
  }
}
