package kiv.tlrule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog.{Call, Procdecl}
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns.{fail, orl}

/**
 * tl call left / right: the leading call p(v; x; y) of the program of a temporal program formula
 * ([: vl | prog], rely-guarantee box or diamond) is replaced by the body of p, as call left/right
 * do for dynamic logic: the reference (var) and result (out) parameters of p are renamed to the
 * actual variables, the value parameters become local variables initialized with the actual
 * values (let a = v in body), renamed where they clash with the variables of the goal.
 */
object CallRule {

  def leading_call(phi: Expr): Option[Call] =
    if (!(phi.RGFmap || phi.varprogexprp)) None
    else orl(phi.leading_stm_tlphi() match {
      case c: Call => Some(c)
      case _ => None
    }, None)

  private def procdecl(call: Call, devinfo: Devinfo): Option[Procdecl] = kiv.rule.CallRule.procdecl(call, devinfo)

  /** The body of the called procedure with the actual parameters. */
  private def unfolded_call(phi: Expr, seq: Seq, devinfo: Devinfo): PExpr =
    kiv.rule.CallRule.unfolded_call(leading_call(phi).getOrElse(fail), phi, seq, devinfo)

  private def tl_call_pred(phi: Expr, devinfo: Devinfo): Boolean =
    leading_call(phi).exists(c => procdecl(c, devinfo).isDefined)

  private def tl_call_modify(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
    List(phi.repl_leading_stm_phi(Some(unfolded_call(phi, restseq, devinfo)), true))

  def tl_call_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_call_pred)(seq, goalinfo, devinfo)
  def tl_call_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(tl_call_pred)(seq, goalinfo, devinfo)
  def tl_call_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(tl_call_pred)(seq, goalinfo, devinfo, arg)
  def tl_call_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(tl_call_pred)(seq, goalinfo, devinfo, arg)
  def tl_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_r_rule_arg("tl call right", tl_call_modify)(seq, goalinfo, testres, devinfo, arg)
  def tl_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    RuleGenerator.gen_l_rule_arg("tl call left", tl_call_modify)(seq, goalinfo, testres, devinfo, arg)
  def tl_call_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl call right", tl_call_pred, tl_call_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def tl_call_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl call left", tl_call_pred, tl_call_l_rule_arg)(seq, goalinfo, testres, devinfo)
}
