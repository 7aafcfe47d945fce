package kiv.tlrule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._

/**
 * DL to RG (a context rule): a formula of dynamic logic ([alpha] phi, <alpha> phi, <|alpha|> phi)
 * at the chosen position, to be turned into a rely-guarantee formula over the same program.
 */
object DLtoRG {

  def DLtoRG_pred(loc: Fmaloc, phi: Expr, devinfo: Devinfo): Boolean =
    phi.boxp || phi.diap || phi.sdiap

  def DLtoRG_test_context_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both(DLtoRG_pred)(seq, goalinfo, devinfo, arg)
}
