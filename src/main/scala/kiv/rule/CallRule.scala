package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog.{Call, Let, Procdecl, Vardecl, Vdecl}
import kiv.proof._
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * call left / right: a leading call p(v; x; y) of a box or diamond formula is replaced by the
 * body of p: the reference (var) and result (out) parameters of p are renamed to the actual
 * variables x and y, and the value parameters become local variables initialized with the
 * actual values v (let a = v in body). Local names that clash with the variables of the goal
 * are renamed first.
 */
object CallRule {

  /** The leading call of a box or diamond formula (also used by contract call / execute call). */
  def leading_call(phi : Expr) : Option[Call] =
    if (!phi.WPFmap) None
    else orl(phi.leading_seq_stm_phi match {
      case c : Call => Some(c)
      case _ => None
    }, None)

  def procdecl(call : Call, devinfo : Devinfo) : Option[Procdecl] =
    devinfo.devinfounit.specdecls.iterator.flatMap(d => orl(Some(d.declprocdecl), None)).find(_.proc == call.proc)

  /**
   * The body of the called procedure with the actual parameters (call is the leading call of phi;
   * tl call unfolds the leading call of a temporal program formula the same way).
   */
  def unfolded_call(call : Call, phi : Expr, seq : Seq, devinfo : Devinfo) : PExpr = {
    val pd = procdecl(call, devinfo).getOrElse(fail)
    val fpl = pd.fpl
    val apl = call.apl
    val refformals = fpl.fvarparams ::: fpl.foutparams
    val refactuals = (apl.avarparams ::: apl.aoutparams).map {
      case x : Xov => x
      case _ => fail
    }
    if (refformals.length != refactuals.length || fpl.fvalueparams.length != apl.avalueparams.length) fail
    // the value parameters get names that do not clash with the goal or the actual parameters
    val clash = seq.allvars ::: phi.allvars ::: refactuals
    val forbidden = clash ::: pd.prog.vars ::: fpl.fvalueparams ::: refformals
    val valnames = fpl.fvalueparams.foldLeft(List[Xov]()) { (acc, v) =>
      acc :+ (if (!clash.contains(v)) v
              else DefNewSig.newxov(v.xovsym.name, v.typ, v.flexiblep, forbidden ::: acc, forbidden ::: acc, true, false)) }
    val body0 = pd.prog.replace_prog(fpl.fvalueparams ::: refformals, valnames ::: refactuals, true)
    if (valnames.isEmpty) body0
    else Let(valnames.zip(apl.avalueparams).map { case (v, t) => Vardecl(v, t) : Vdecl }, body0)
  }

  private def call_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    leading_call(phi).exists(c => procdecl(c, devinfo).isDefined)

  private def call_modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] =
    List(phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(unfolded_call(leading_call(phi).getOrElse(fail), phi, restseq, devinfo))))

  def call_right_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(call_pred)(seq, goalinfo, devinfo)
  def call_left_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(call_pred)(seq, goalinfo, devinfo)
  def call_right_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(call_pred)(seq, goalinfo, devinfo, arg)
  def call_left_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(call_pred)(seq, goalinfo, devinfo, arg)
  def call_right_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg("call right", call_modify)(seq, goalinfo, testres, devinfo, arg)
  def call_left_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg("call left", call_modify)(seq, goalinfo, testres, devinfo, arg)
  def call_right_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("call right", call_pred, call_right_rule_arg)(seq, goalinfo, testres, devinfo)
  def call_left_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("call left", call_pred, call_left_rule_arg)(seq, goalinfo, testres, devinfo)
}
