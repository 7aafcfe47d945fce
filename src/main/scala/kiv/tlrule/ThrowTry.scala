/*
 * Builds temporal-logic sequent rules that take one step past a leading throw statement or a
 * leading try-catch statement, each with a left and a right variant. Each rule pairs a predicate
 * on the formula's leading statement with a modify function that builds the premises. The test,
 * rule and update methods only plug these into the generic generators, passing false for the right
 * side and true for the left. Every modify function returns its premises in a TlRuleResult whose
 * other two lists are empty.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkimp, mkneg}
import kiv.expr.ExprConstrs.mksnx
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.prog.ProgConstrs.mkcomp
import kiv.proof._
import kiv.rule._
import kiv.rule.RuleGenerator._
import kiv.tl.Param
import kiv.util.Basicfuns
import kiv.tlrule.TLRuleGenerator._

object ThrowTry {
  /**
   * Ignores devinfo and decides only from the throwp of the formula's leading statement.
   */
  def tl_throw_pred(phi : Expr, devinfo : Devinfo) : Boolean = Basicfuns.orl(phi.leading_stm_tlphi.throwp, false)
  /**
   * restseq, rotginfo and devinfo are unused, and leftp picks the premise shape. alpha0 states
   * that the next step is the last one and ends with exception throw_op. nblveq demands an
   * unblocked step and the primed equations for phi.vl.
   */
  def modify_tl_throw_fun[A,B](leftp:Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult =
  {
    val throw_op = phi.leading_stm_tlphi.op
    val alpha0 = mksnx(mkcon(Laststep, LastExc(Some(throw_op))))
    val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))

    val prem_step_dropmain_list = if(leftp==false) {
      // When phi.varprogexprp holds, there is no rely or guarantee to discharge, so one premise
      // carries just the step and the exception.
      if (phi.varprogexprp) List(TLPremise(mkcon(nblveq, alpha0), true, false))
      else {
        // The rely is strengthened so that the invariant also holds in its double-primed form
        // after the step.
        val extrely = mkcon(phi.rely, mkimp(phi.inv, phi.inv.dprime_plfma))
        val excs_op = phi.exc_spec_phi(throw_op)
        // Right side, first premise: an unblocked step that is not the last one must satisfy the
        // guarantee. Second premise: the final step with the strengthened rely must establish the
        // exception specification for throw_op.
        List(TLPremise(mkimp(mkcon(nblveq, mkneg(Laststep)), phi.guar), true, true),
          TLPremise(mkimp(mkcon(nblveq, mkcon(alpha0, extrely)), mksnx(excs_op)), true, false))
      }
    } else {
      if (phi.varprogexprp) List(TLPremise(mkcon(nblveq, alpha0), true, false))
      else {
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        val excs_op = phi.exc_spec_phi(throw_op)
        // The left side folds guarantee and rely-implies-exception-spec into one premise, using
        // fullrely and fullguar instead of the hand-built rely.
        val prem = mkimp(mkcon(nblveq, alpha0), mkcon(extguar, mkimp(extrely, mksnx(excs_op))))
        List(TLPremise(prem, true, false))
        }
    }
    TlRuleResult(prem_step_dropmain_list,Nil,Nil)
  }

  def tl_throw_r_test_arg(x0 : Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg): Testresult =
    // Right tests and rules use the right generators with modify_tl_throw_fun(false); the left
    // ones use the left generators with true.
    gen_test_arg_right(tl_throw_pred)(x0,x1,x2,x3)
  def tl_throw_l_test_arg(x0 : Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg): Testresult =
    gen_test_arg_left(tl_throw_pred)(x0, x1, x2, x3)

  def tl_throw_r_test(x0 : Seq,x1:Goalinfo,x2:Devinfo): Testresult = gen_test_right(tl_throw_pred)(x0, x1, x2)
  def tl_throw_l_test(x0 : Seq,x1:Goalinfo,x2:Devinfo): Testresult = gen_test_left(tl_throw_pred)(x0, x1, x2)

  def tl_throw_r_rule_arg(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo,x4: Rulearg): Ruleresult = gen_tlrule_arg("tl throw right",modify_tl_throw_fun(false),true)(x0, x1, x2, x3, x4)
  def tl_throw_l_rule_arg(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo,x4: Rulearg): Ruleresult = gen_tlrule_arg("tl throw left",modify_tl_throw_fun(true),true)(x0, x1, x2, x3, x4)
  def tl_throw_r_rule(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo): Ruleresult = gen_rule_right("tl throw right",tl_throw_pred,tl_throw_r_rule_arg)(x0, x1, x2, x3)
  def tl_throw_l_rule(x0 : Seq, x1:Goalinfo,x2: Testresult, x3 : Devinfo): Ruleresult = gen_rule_left("tl throw left",tl_throw_pred,tl_throw_l_rule_arg)(x0, x1, x2, x3)

  /**
   * Both sides update goal info through the same generic step function.
   */
  def update_tl_throw_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)
  def update_tl_throw_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)

  /**
   * Same shape as tl_throw_pred, but checks trycatchp.
   */
  def tl_try_pred(phi : Expr, devinfo : Devinfo) : Boolean = Basicfuns.orl(phi.leading_stm_tlphi.trycatchp, false)

  def modify_tl_try_fun[A,B](leftp:Boolean)(phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult = {
    val (throw_op) = (phi.leading_stm_tlphi.prog.leading_stm.op)
    // find keeps list order, so the first fitting handler wins. For example, with handlers
    // [OpHandler(e1,p1), DefaultHandler(p2)] and thrown op e2, p2 is chosen.
    val handler_prog = phi.leading_stm_tlphi.handlers.find(x => x match {
      case OpHandler(op,p) => op == throw_op
      case DefaultHandler(p) => true
    }).map(_.prog)

    if(handler_prog.nonEmpty){
       val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))
       // The leading try statement is replaced by Skip followed by the chosen handler program.
       val alpha = phi.repl_leading_stm_phi(handler_prog.map(x=>mkcomp(Skip,x)),false)//replace the throwing prog with the handler prog
       val prem_step_dropmain_list = if(phi.varprogexprp==false){
              val extrely = phi.fullrely
              val extguar = phi.fullguar
              // Left: one premise joins guarantee with rely-implies-alpha. Right: the guarantee's
              // fma1 and, under the rely, alpha become two separate premises.
              if(leftp) {
                val prem = mkimp(mkcon(nblveq, mkneg(Laststep)), mkcon(extguar, mkimp(extrely,alpha)))
                List(TLPremise(prem, true, false))
              } else {
                val prem1 = mkimp(mkcon(nblveq, mkneg(Laststep)),extguar.fma1)
                val prem2 = mkimp(mkcon(mkcon(nblveq, mkneg(Laststep)),extrely),alpha)
                List(TLPremise(prem1, true, false), TLPremise(prem2, true, false))
              }
           } else {
              List(TLPremise(mkcon(nblveq, alpha), true, false))
            }
      TlRuleResult(prem_step_dropmain_list, Nil, Nil)
    } else {
        // no handler catches the exception: continue with the body of the try
        val tryprog = phi.leading_stm_tlphi.prog
        // With no matching handler, the try is replaced by its own body. This premise is the only
        // one built with both flags false.
        val prem = phi.repl_leading_stm_phi(Some(tryprog),true)
        TlRuleResult(List(TLPremise(prem,false,false)), Nil, Nil)
    }
  }

  def tl_try_r_test_arg(x0 : Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg): Testresult =
    // These wrappers mirror the throw ones, with tl_try_pred and modify_tl_try_fun.
    gen_test_arg_right(tl_try_pred)(x0,x1,x2,x3)
  def tl_try_l_test_arg(x0 : Seq,x1:Goalinfo,x2:Devinfo,x3:Rulearg): Testresult =
    gen_test_arg_left(tl_try_pred)(x0, x1, x2, x3)

  def tl_try_r_test(x0 : Seq,x1:Goalinfo,x2:Devinfo): Testresult = gen_test_right(tl_try_pred)(x0, x1, x2)
  def tl_try_l_test(x0 : Seq,x1:Goalinfo,x2:Devinfo): Testresult = gen_test_left(tl_try_pred)(x0, x1, x2)

  def tl_try_r_rule_arg(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo,x4: Rulearg): Ruleresult = gen_tlrule_arg("tl try right",modify_tl_try_fun(false),true)(x0, x1, x2, x3, x4)
  def tl_try_l_rule_arg(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo,x4: Rulearg): Ruleresult = gen_tlrule_arg("tl try left",modify_tl_try_fun(true),true)(x0, x1, x2, x3, x4)
  def tl_try_r_rule(x0 : Seq,x1:Goalinfo, x2: Testresult,x3 : Devinfo): Ruleresult = gen_rule_right("tl try right",tl_try_pred,tl_try_r_rule_arg)(x0, x1, x2, x3)
  def tl_try_l_rule(x0 : Seq, x1:Goalinfo,x2: Testresult, x3 : Devinfo): Ruleresult = gen_rule_left("tl try left",tl_try_pred,tl_try_l_rule_arg)(x0, x1, x2, x3)

  def update_tl_try_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)
  def update_tl_try_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] = generic_update_fun_with_step(x0, x1, x2)
}
