/*
 * Implements the temporal-logic assignment rule for a formula whose leading statement is a
 * parallel assignment, on either side of a sequent. The test functions pass tl_assign_pred to
 * RuleGenerator, and the rule functions pass one of two premise builders to gen_tlrule_arg. The
 * builder is chosen by GlobalOptions.tlwithdefinedness. Both builders turn the assignments into
 * one step condition, nblveq: not Blocked, the primed assigned variables equal their terms, and
 * primed equations for every other variable in phi.vl. Update functions delegate to
 * generic_update_fun_with_step.
 */
package kiv.tlrule

import kiv.expr.Op
import kiv.util.Primitive.{Map2, detunion, detdifference_eq}
import kiv.kivstate.Devinfo
import kiv.expr.FormulaFct
import kiv.expr.Exprfuns.{mkcon, mkneg, mkimp, mkite, mk_con_equation}
import kiv.expr.ExprConstrs.{mkvarprogexpr, mksnx, mkprime}
import kiv.expr.{Snx, Laststep, Expr, Blocked, Prime, Xov}
import kiv.expr.FormulaPattern
import kiv.proof.{Seq, Goalinfo, Tree}
import kiv.prog.{Throw0, Skip}
import kiv.prog.ProgConstrs.mkcomp
import kiv.rule.{Rulearg, Rulerestarg, Ruleresult, RuleGenerator, Testresult}
import kiv.simplifier.redap
import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult, generic_update_fun_with_step, gen_tlrule_arg}
import kiv.tl.Param
import kiv.util.Basicfuns.{orl, print_error_anyfail}
import kiv.printer.Prettyprint
import kiv.expr.LastExc
import kiv.signature.GlobalSig
import kiv.util.GlobalOptions



object AssignRule {

  /**
   * Strong next of "last step and not LastExc(None)". It is the fallback alpha0 of the definedness
   * variant, and that variant checks for it with == to pick its final-step case.
   */
  val nextfinalstateformula = Snx(FormulaPattern.Con(Laststep, FormulaPattern.Neg(LastExc(None))))

  /**
   * Holds only when the leading statement of phi is a parallel assignment whose every element is a
   * plain (asgp) or random (rasgp) assignment; orl yields false if inspecting phi fails.
   */
  def tl_assign_pred(phi: Expr, devinfo: Devinfo): Boolean = {
    orl (
      {
        val pasg = phi.leading_stm_tlphi
        pasg.parasgp && (pasg.assignlist1 forall ((asg) => asg.asgp || asg.rasgp))
      },
      false	 
    )
  }

   // Primes the free variables of phi that are not in vars by applying Prime through map_plfma;
   // the variables in vars stay unprimed.
   def primevars_plfma(phi: Expr, vars: List[Xov]) = {
    val rest = detdifference_eq(phi.free, vars)
    phi.map_plfma (rest, (x => Prime(x)))
  }

  def modify_tl_assign_fun_nodelta(leftp: Boolean)(phi: Expr, restseq: Seq, rotginfo: Goalinfo,
                                                   devinfo: Devinfo) : TlRuleResult = {
    // alpha0 is phi with its leading statement removed; when there is none, orl falls back to
    // strong next of Laststep, which later selects the terminating case.
    val alpha0 = orl(phi.repl_leading_stm_phi(None, false), mksnx(Laststep))
    val assigns = phi.leading_stm_tlphi.assignlist1
    // Splits the assignments into plain ones, choose ones (casgp) and random ones; random
    // variables get no equation, so they are unconstrained in the next state.
    val (asgs, crasgs) = assigns partition ( _.asgp )
    val (casgs, rasgs) = crasgs partition ( _.casgp )
    val rxs = rasgs map ( _.vari )
    val cxs = casgs map ( _.vari )
    val cts = casgs map ( _.chooseterm )
    // Each choose assignment applies its choose term to its primed variable through mkredapIntern,
    // keeping the first component of the result.
    val casgfmas = Map2[Expr, Expr, Expr]( { case (cxp, ct) =>
      redap.mkredapIntern(ct, List(cxp))._1
    }, (cxs map mkprime), cts )
    val ax = asgs map ( _.vari )
    val at = asgs map ( _.termAsExpr )
    // Variables of vl not assigned at all; e.g. vl = x,y,z with x := t gives restvars y,z, so
    // nblveq says not Blocked, x' = t, plus primed equations for y and z.
    val restvars = detdifference_eq (phi.vl, ax ++ rxs ++ cxs)
    val eqs0 = mk_con_equation(ax map mkprime, at)
    val eqs = FormulaFct.mk_t_f_con(eqs0, FormulaFct.mk_t_f_conjunction(casgfmas))
    val nblveq = mkcon(mkneg(Blocked), mkcon(eqs, Param.mkprimedeqs(restvars)))
    val prems = if(leftp) {
      val prem = if(phi.varprogexprp) 
        mkcon(alpha0, nblveq)
      else {
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        // If the program ends after this step, the guarantee must hold and, under the rely, the
        // strong next of phi's inner formula; otherwise the step must meet the guarantee and lead
        // to alpha0 under the rely.
        if(alpha0.snxp && alpha0.fma.lastp)
          mkimp(mkcon(nblveq, mksnx(Laststep)), 
                mkcon(extguar, mkimp(extrely, mksnx(phi.fma))))
        else
          mkcon(
            mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))), extguar),
            mkimp(mkcon(nblveq, extrely), alpha0))
	  }
      List(TLPremise(prem, true, false))
    }
    else {
      if(phi.varprogexprp) 
        List(TLPremise(mkcon(alpha0, nblveq), true, false))
      else {
        val extguar = phi.fullguar
        val extrely0 = phi.fullrely
        // Rebuilds the rely as its first conjunct plus an implication from the guarantee's second
        // part's first conjunct to the rely's second part's second conjunct.
        val extrely = mkcon(extrely0.fma1, mkimp(extguar.fma2.fma1, extrely0.fma2.fma2))
        // The shape check accepts only a terminating next, or a next rgbox/rgdia, possibly
        // conjoined with another formula; any other alpha0 is reported as illegal through
        // print_error_anyfail.
        val snxbeta = if(alpha0.snxp && alpha0.fma.lastp)
          alpha0
        else if(alpha0.snxp && (alpha0.fma.rgboxp || alpha0.fma.rgdiap))
          mksnx(mkvarprogexpr(phi.vl, alpha0.fma.prog))
        else if(alpha0.conp && alpha0.fma2.snxp && (alpha0.fma2.fma.rgboxp || alpha0.fma2.fma.rgdiap))
          mkcon(alpha0.fma1, mksnx(mkvarprogexpr(phi.vl, alpha0.fma2.fma.prog)))
        else print_error_anyfail(Prettyprint.lformat("Illegal formula ~A in modify-assign-fun", alpha0))
        // The first two premises split the guarantee into its two conjuncts, each demanded after a
        // non-final step.
        val prem1 = mkimp(mkcon(nblveq, mkneg(Laststep)), extguar.fma1)
        val prem2 = mkimp(mkcon(nblveq, mkneg(Laststep)), extguar.fma2)
        val prem3 = if(alpha0.snxp && alpha0.fma.lastp) 
          mkimp(mkcon(nblveq, mkcon(mksnx(Laststep), mkcon(phi.guar, extrely))), mksnx (phi.fma))
        else mkimp(mkcon(nblveq, mkcon(mkneg(Laststep), mkcon(phi.guar, extrely))), alpha0)
        List(TLPremise(prem1, true, true), 
             TLPremise(prem2, true, true), 
             TLPremise(prem3, true, false))
      }
    }
    TlRuleResult(prems, Nil, Nil)
  }

  def modify_tl_assign_fun(leftp: Boolean)(phi: Expr, restseq: Seq, rotginfo: Goalinfo,
                          devinfo: Devinfo) : TlRuleResult = {
    // Like the variant above, but it also adds definedness: delta conditions that must hold and
    // epsilon conditions that raise an exception.
    val alpha0 = orl(phi.repl_leading_stm_phi(None, false), nextfinalstateformula)
    val assignType = GlobalSig.unit_type
    val assigns = phi.leading_stm_tlphi.assignlist1
    val (asgs, crasgs) = assigns partition ( _.asgp )
    val (casgs, rasgs) = crasgs partition ( _.casgp )
    val rxs = rasgs map ( _.vari )
    val cxs = casgs map ( _.vari )
    val cts = casgs map ( _.chooseterm )
    val casgfmas = Map2[Expr, Expr, Expr]( { case (cxp, ct) =>
      redap.mkredapIntern(ct, List(cxp))._1
    }, (cxs map mkprime), cts )
    val ax = asgs map ( _.vari )
    val at = asgs map ( _.termAsExpr )
    val restvars = detdifference_eq (phi.vl, ax ++ rxs ++ cxs)
    val eqs0 = mk_con_equation(ax map mkprime, at)
    val eqs = FormulaFct.mk_t_f_con(eqs0, FormulaFct.mk_t_f_conjunction(casgfmas))
    val nblveq = mkcon(mkneg(Blocked), mkcon(eqs, Param.mkprimedeqs(restvars)))
    val asgTerms = (asgs map (_.termAsExpr)) ::: (casgs map (_.chooseterm))
    // deltaEpsilon yields per term a delta formula and a list of (exception op, condition) pairs;
    // the deltas are split into conjuncts and deduplicated before conjoining.
    val (asgDeltas,asgEpsilons) = (asgTerms map (_.deltaEpsilon)).unzip
    val fullDelta = FormulaFct.mk_t_f_conjunction((asgDeltas flatMap (_.split_conjunction)).distinct)
    // simplify each epsilon condition and merge them over all assignments
    val combinedEpsilons = asgEpsilons.foldLeft(Nil : List[(Op, Expr)])({case (comb_eps, eps) =>
      val reduced_eps = eps map {
        case (op, eps) => (op, FormulaFct.mk_t_f_conjunction(eps.split_conjunction.distinct))
      }
      // detunion merges this assignment's reduced pairs into the pairs gathered so far.
      detunion(reduced_eps, comb_eps)
    })
    val prems = if(leftp) {
      if(phi.varprogexprp) {
        (combinedEpsilons map { case (op, eps) =>
          TLPremise(
            mkcon(eps, phi.repl_leading_stm_phi(Some(Throw0(op, assignType)),true)), 
            false, false)
        }) ::: 
        List(TLPremise(FormulaFct.mk_t_f_conjunction(List(alpha0, nblveq, fullDelta)), true, false))
      }
      else {
        val extrely = phi.fullrely
        val extguar = phi.fullguar
        // Equality with nextfinalstateformula is exactly the orl fallback above, meaning no
        // statement is left after the assignment.
        val deltacase = if(alpha0 == nextfinalstateformula)
          mkimp(mkcon(nblveq, nextfinalstateformula), 
                mkcon(extguar, mkimp(extrely, mksnx(phi.fma))))
        else
          mkcon(
            mkimp(mkcon(nblveq, mksnx(mkvarprogexpr(phi.vl, phi.prog))), extguar),
            mkimp(mkcon(nblveq, extrely), alpha0))
        val prem = 
          (combinedEpsilons :\ deltacase)({ case ((op,eps), expr) => 
            mkite(eps,
                  phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(op, assignType))), true),
                  expr)})
        List(TLPremise(prem, true, false))
      }
    }
    else {
      if(phi.varprogexprp) {
        val deltacase = mkcon(alpha0, nblveq)
        val prem = 
          (combinedEpsilons :\ deltacase)({ case ((op,eps), expr) =>
            mkite(eps,
                  phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(op, assignType))), true),
                  expr)})
        List(TLPremise(prem, true, false))
      }
      else {
        val extguar = phi.fullguar
        val extrely0 = phi.fullrely
        // Same rely reshaping as in the nodelta variant.
        val extrely = mkcon(extrely0.fma1, mkimp(extguar.fma2.fma1, extrely0.fma2.fma2))
        // On the right, each epsilon gives its own implication premise instead of a nested ite.
        val epsprems = combinedEpsilons map ({ case (op, eps) =>
          TLPremise(mkimp(eps, phi.repl_leading_stm_phi(Some(Throw0(op, assignType)), true)),
                    false, false)
        })
        // Both guarantee premises now also assume fullDelta, so only defined steps are checked
        // against the guarantee.
        val prem1 = TLPremise(
          mkimp(FormulaFct.mk_t_f_conjunction(List(nblveq, fullDelta, mkneg (Laststep))), extguar.fma1), 
          true, true)
        val prem2 = TLPremise(
          mkimp(FormulaFct.mk_t_f_conjunction(List(nblveq, fullDelta, mkneg (Laststep))), extguar.fma2), 
          true, true)
        val prem3 = if(alpha0 == nextfinalstateformula) 
          TLPremise(mkimp(FormulaFct.mk_t_f_conjunction(List(nblveq, fullDelta, nextfinalstateformula, 
                                                            phi.guar, extrely)), mksnx (phi.fma)), 
                    true, false)
        else 
          TLPremise(mkimp(FormulaFct.mk_t_f_conjunction(List(nblveq, fullDelta, mkneg (Laststep), 
                                                             phi.guar, extrely)), alpha0), 
                    true, false)
        // Exception premises come before the three normal-step premises.
        epsprems ::: List(prem1, prem2, prem3)
      }
    }
    TlRuleResult(prems, Nil, Nil)
  }

  /**
   * The four tests differ only in side (right or left) and in whether a rule argument is given;
   * all use tl_assign_pred.
   */
  def tl_assign_r_test_arg(seq : Seq, ag: Goalinfo, devinfo : Devinfo, r : Rulearg) : Testresult = {
    RuleGenerator.gen_test_arg_right(tl_assign_pred)(seq, ag, devinfo, r)
  }

  def tl_assign_l_test_arg(seq : Seq, ag: Goalinfo, devinfo : Devinfo, r : Rulearg) : Testresult = {
    RuleGenerator.gen_test_arg_left(tl_assign_pred)(seq, ag, devinfo, r)
  }

  def tl_assign_r_test(seq : Seq, ag: Goalinfo, devinfo : Devinfo) : Testresult = {
    RuleGenerator.gen_test_right(tl_assign_pred)(seq, ag, devinfo)
  }

  def tl_assign_l_test(seq : Seq, ag: Goalinfo, devinfo : Devinfo) : Testresult = {
    RuleGenerator.gen_test_left(tl_assign_pred)(seq, ag, devinfo)
  }

  /**
   * With tlwithdefinedness set, premises include delta/epsilon conditions; otherwise the nodelta
   * builder is used, with leftp false for the right rule.
   */
  def tl_assign_r_rule_arg(s: Seq, ags: Goalinfo, r: Testresult, di: Devinfo, a: Rulearg): Ruleresult = {
    if(GlobalOptions.tlwithdefinedness) {
      gen_tlrule_arg("tl assign right", modify_tl_assign_fun(false), true)(s, ags, r, di, a)
    }
    else {
      gen_tlrule_arg("tl assign right", modify_tl_assign_fun_nodelta(false), true)(s, ags, r, di, a)
    }
  }                                                 
  def tl_assign_l_rule_arg(s: Seq, ags: Goalinfo, r: Testresult, di: Devinfo, a: Rulearg): Ruleresult = {
    if(GlobalOptions.tlwithdefinedness) {
      gen_tlrule_arg("tl assign left", modify_tl_assign_fun(true), true)(s, ags, r, di, a)
    }
    else {
      gen_tlrule_arg("tl assign left", modify_tl_assign_fun_nodelta(true), true)(s, ags, r, di, a)
    }
  }
  /**
   * Argument-free entry that passes the predicate and the argument rule to RuleGenerator.
   */
  def tl_assign_r_rule(seq: Seq, ag: Goalinfo, r: Testresult, devinfo: Devinfo) : Ruleresult = {
    RuleGenerator.gen_rule_right("tl assign right", tl_assign_pred, tl_assign_r_rule_arg)(seq, ag, r, devinfo)
  }

  def tl_assign_l_rule(seq: Seq, ag: Goalinfo, r: Testresult, devinfo: Devinfo) : Ruleresult = {
    RuleGenerator.gen_rule_left("tl assign left", tl_assign_pred, tl_assign_l_rule_arg)(seq, ag, r, devinfo)
  }
   // The left and right update functions both delegate unchanged to generic_update_fun_with_step.
   def update_tl_assign_r_rule(sub : Tree, ursi: Goalinfo, rri : Rulerestarg) : List[Goalinfo] = {
    generic_update_fun_with_step(sub, ursi, rri)
  }

  def update_tl_assign_l_rule(sub : Tree, ursi: Goalinfo, rri : Rulerestarg) : List[Goalinfo] = {
    generic_update_fun_with_step(sub, ursi, rri)
  }
}
