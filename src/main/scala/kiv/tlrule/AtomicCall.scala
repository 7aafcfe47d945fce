package kiv.tlrule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.prog.{Call, Procdecl}
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns.orl

/**
 * tl atomic call: the leading statement of the program of a temporal program formula
 * ([: vl | prog], rely-guarantee box or diamond) is a call of a procedure of the unit whose body is
 * one atomic block, so the call runs as one atomic step (tried before tl call, see the heuristic
 * list "tl atomic call", "tl call").
 */
object AtomicCall {

  private def leading_call(phi: Expr): Option[Call] = kiv.tlrule.CallRule.leading_call(phi)

  private def procdecl(call: Call, devinfo: Devinfo): Option[Procdecl] = kiv.rule.CallRule.procdecl(call, devinfo)

  def tl_atomic_call_pred(phi: Expr, devinfo: Devinfo): Boolean =
    leading_call(phi).exists(c => procdecl(c, devinfo).exists(pd => orl(pd.prog.atomicp, false)))

  def tl_atomic_call_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both((_: Fmaloc, phi: Expr, di: Devinfo) => tl_atomic_call_pred(phi, di))(seq, goalinfo, devinfo, arg)
}
