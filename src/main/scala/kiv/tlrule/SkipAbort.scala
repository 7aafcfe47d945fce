/*
 * Builds the left and right temporal-logic sequent rules that symbolically step a program formula
 * whose leading statement is skip or abort. Each predicate looks at the formula's leading
 * statement. The test, rule and update functions only pass that predicate, a rule name and a
 * premise builder to the generic helpers in RuleGenerator and TLRuleGenerator. The builders are
 * curried on a side flag and return a TlRuleResult whose premise list is the only part that
 * differs between rules. So any change to the logic of a rule belongs in the predicates or in the
 * two builders.
 */
package kiv.tlrule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.proof._
import kiv.rule._
import kiv.rule.RuleGenerator._
import kiv.tl.Param.mkprimedeqs
import kiv.util.Basicfuns.orl
import kiv.kivstate.Devinfo
import kiv.tlrule.AssignRule.nextfinalstateformula

object SkipAbort {
  import TLRuleGenerator._

  /***************************** Rule tl skip left,right *******************************/

  // Applicable whenever the skip;phi is the leading program in the succedent/antecedent.
  def tl_skip_pred(phi: Expr, devinfo : Devinfo) : Boolean = orl(phi.leading_stm_tlphi.skipp, false)

  /**
   * leftp is true for the antecedent and false for the succedent; restseq, rotginfo and devinfo
   * are ignored. With the leading skip consumed, the builder returns one premise on the left, or
   * on the right for variable-program formulas, and two premises otherwise.
   */
  def modify_tl_skip_fun[A, B](leftp: Boolean)(phi: Expr, restseq: A, rotginfo: Goalinfo, devinfo: B) : TlRuleResult = {
    // The remaining formula after the skip is dropped; if nothing remains, it falls back to
    // nextfinalstateformula, which the branches below test for by equality.
    val alpha0 = orl(phi.repl_leading_stm_phi(None, false), nextfinalstateformula);
    // A skip step is a step that is not blocked and leaves every variable in phi.vl unchanged,
    // written as primed equals unprimed.
    val nblveq = mkcon(mkneg(Blocked), mkprimedeqs(phi.vl))
    val prem_step_dropmain_list =
      if (leftp) {
        // Variable-program formulas carry no rely/guarantee, so the step condition joined with the
        // rest is the whole premise.
        if (phi.varprogexprp)
          List(TLPremise(mkcon(nblveq, alpha0), true, false))
        else {
          val extrely = phi.fullrely; val extguar = phi.fullguar; val snx = nextfinalstateformula
          val prem =
          // When the program has finished, the guarantee and a next-state copy of phi.fma follow
          // from the final state under the rely; otherwise the guarantee is checked against the
          // next variable program and the rely leads to alpha0.
          if (alpha0 == snx)
            mkimp(mkcon(nblveq, nextfinalstateformula),
              mkcon(extguar, mkimp(extrely, mksnx(phi.fma))))
          else
            mkcon(mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))), extguar),
              mkimp(mkcon(nblveq, extrely), alpha0))
          List(TLPremise(prem, true, false))
        }
      }
      else {
        if (phi.varprogexprp)
          List(TLPremise(mkcon(nblveq, alpha0), true, false))
        else {
          // The succedent rely is strengthened so that phi.inv, when it holds, also holds in its
          // double-primed form.
          val extrely = mkcon(phi.rely, mkimp(phi.inv, phi.inv.dprime_plfma))
          // The first premise requires the guarantee for any non-final, unblocked step. Its second
          // flag is true, unlike the second premise, which carries the rest of the program, or
          // phi.fma in the next state once the program has ended.
          List(TLPremise(mkimp(mkcon(nblveq, mkneg(Laststep)), phi.guar), true, true),
            if (alpha0 == nextfinalstateformula)
              TLPremise(mkimp(mkcon(nblveq, mkcon(nextfinalstateformula, extrely)), mksnx(phi.fma)), true, false)
            else
              TLPremise(mkimp(mkcon(nblveq, mkcon(mkneg(Laststep), extrely)), alpha0), true, false))
        }
      }
    // Only the premise list is filled; the two other result lists stay empty for both rules in
    // this object.
    TlRuleResult(prem_step_dropmain_list, Nil, Nil)
  }

  def tl_skip_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(tl_skip_pred)(seq , goalinfo, devinfo, rulearg)

  def tl_skip_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(tl_skip_pred)(seq , goalinfo, devinfo, rulearg)

  def tl_skip_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(tl_skip_pred)(seq , goalinfo, devinfo)

  def tl_skip_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(tl_skip_pred)(seq , goalinfo, devinfo)

  def tl_skip_r_rule_arg(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    // gen_tlrule_arg receives the builder with leftp already fixed, so only its four-argument form
    // is called back.
    gen_tlrule_arg("tl skip right", modify_tl_skip_fun(false), true)(seq, goalinfo, srt, devinfo, rulearg)

  def tl_skip_l_rule_arg(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_tlrule_arg("tl skip left", modify_tl_skip_fun(true), true)(seq, goalinfo, srt, devinfo, rulearg)

  def tl_skip_r_rule(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("tl skip right", tl_skip_pred, tl_skip_r_rule_arg)(seq, goalinfo, srt, devinfo)

  def tl_skip_l_rule(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("tl skip left", tl_skip_pred, tl_skip_l_rule_arg)(seq, goalinfo, srt, devinfo)

  def update_tl_skip_r_rule(tree : Tree,goalinfo : Goalinfo,rulerestarg : Rulerestarg) : List[Goalinfo] =
    // Skip and abort on either side share the same step-aware goal-info update.
    generic_update_fun_with_step(tree, goalinfo, rulerestarg)
  def update_tl_skip_l_rule(tree : Tree,goalinfo : Goalinfo,rulerestarg : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(tree, goalinfo, rulerestarg)

  /************************* Rule tl abort left, right *********************************/

  // Applicable whenever the abort;phi is the leading program in the succedent/antecedent.
  def tl_abort_pred(phi: Expr, devinfo : Devinfo) : Boolean =
    orl(phi.leading_stm_tlphi.abortp, false)

  /**
   * Unlike skip, phi itself is kept in every premise, because abort is not consumed by the step
   * and stays the leading statement.
   */
  def modify_tl_abort_fun[A, B](leftp: Boolean)(phi: Expr, restseq: A, rotginfo: Goalinfo, devinfo: B) : TlRuleResult = {
    val nblveq = mkcon(mkneg(Blocked), mkprimedeqs(phi.vl))
    val prem_step_dropmain_list =
      if (leftp) {
        val prem = if (phi.varprogexprp) mkcon(nblveq, phi) else {
          val extrely = phi.fullrely; val extguar = phi.fullguar
          mkcon(mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))), extguar),
            mkimp(mkcon(nblveq, extrely), phi))
        }
        List(TLPremise(prem, true, false))
      }
      else {
        if (phi.varprogexprp)
          List(TLPremise(mkcon(nblveq, phi), true, false))
        else {
          val extguar = phi.fullguar;  val extrely0 = phi.fullrely
          // Built from the parts of fullrely and fullguar: the first conjunct of the rely, plus an
          // implication from a subformula of the guarantee to a subformula of the rely. This
          // requires both formulas to have that nested binary shape.
          val extrely = mkcon(extrely0.fma1, mkimp(extguar.fma2.fma1, extrely0.fma2.fma2))
          // Same two-premise layout as the skip right case, except that the second premise
          // concludes phi again.
          List(TLPremise(mkimp(mkcon(nblveq, mkneg(Laststep)), phi.guar), true, true),
            TLPremise(mkimp(mkcon(nblveq, mkcon(mkneg(Laststep), extrely)), phi), true, false))
        }
      }
    TlRuleResult(prem_step_dropmain_list, Nil, Nil)
  }

  def tl_abort_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_right(tl_abort_pred)(seq , goalinfo, devinfo, rulearg)

  def tl_abort_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg): Testresult =
    gen_test_arg_left(tl_abort_pred)(seq , goalinfo, devinfo, rulearg)

  def tl_abort_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(tl_abort_pred)(seq , goalinfo, devinfo)

  def tl_abort_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(tl_abort_pred)(seq , goalinfo, devinfo)

  def tl_abort_r_rule_arg(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_tlrule_arg("tl abort right", modify_tl_abort_fun(false), true)(seq, goalinfo, srt, devinfo, rulearg)

  def tl_abort_l_rule_arg(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
    gen_tlrule_arg("tl abort left", modify_tl_abort_fun(true), true)(seq, goalinfo, srt, devinfo, rulearg)

  def tl_abort_r_rule(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_right("tl abort right", tl_abort_pred, tl_abort_r_rule_arg)(seq, goalinfo, srt, devinfo)

  def tl_abort_l_rule(seq: Seq, goalinfo: Goalinfo, srt: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("tl abort left", tl_abort_pred, tl_abort_l_rule_arg)(seq, goalinfo, srt, devinfo)

  def update_tl_abort_r_rule(tree : Tree,goalinfo : Goalinfo,rulerestarg : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(tree, goalinfo, rulerestarg)
  def update_tl_abort_l_rule(tree : Tree,goalinfo : Goalinfo,rulerestarg : Rulerestarg) : List[Goalinfo] =
    // Returns the goal infos for the premises that the abort-left step produced.
    generic_update_fun_with_step(tree, goalinfo, rulerestarg)
}
