package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq}
import RuleGenerator._

/**
 * A rule that works on one formula on the side location: check says whether a formula fits,
 * modify gives the formulas that replace it, one premise each (no formula closes the goal).
 * splitp says that the rule may produce several premises.
 */
abstract class SimpleRule(val location : Fmaloc, val splitp : Boolean, name : String, goalTypes : Set[Goaltype])
  extends Rule(name, goalTypes) {

  def check(e : Expr, d : Devinfo) : Boolean
  def modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr]

  private def checkfma : RuleGenerator.Predicate = (e : Expr, d : Devinfo) => check(e, d)

  def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (location.leftlocp) gen_test_left(checkfma)(seq, goalinfo, devinfo)
    else gen_test_right(checkfma)(seq, goalinfo, devinfo)

  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    if (location.leftlocp) gen_test_arg_left(checkfma)(seq, goalinfo, devinfo, args)
    else gen_test_arg_right(checkfma)(seq, goalinfo, devinfo, args)

  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    if (location.leftlocp) gen_rule_left(name, checkfma, (s : Seq, g : Goalinfo, t : Testresult, d : Devinfo, a : Rulearg) => noninteractiveApply(s, g, t, d, a))(seq, goalinfo, testres, devinfo)
    else gen_rule_right(name, checkfma, (s : Seq, g : Goalinfo, t : Testresult, d : Devinfo, a : Rulearg) => noninteractiveApply(s, g, t, d, a))(seq, goalinfo, testres, devinfo)

  def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult =
    if (splitp) gen_rule_arg(location, name, (phi : Expr, rest : Seq, d : Devinfo) => modify(phi, rest, d))(seq, goalinfo, testres, devinfo, args)
    else gen_rule_arg_nosplit(location, name, (phi : Expr, rest : Seq, d : Devinfo) => modify(phi, rest, d))(seq, goalinfo, testres, devinfo, args)
}
