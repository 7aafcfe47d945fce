/*
 * Builds the temporal-logic proof rules "tl let left/right" and "tl let* left/right". They rewrite
 * a formula whose leading program statement is a let or let* into formulas over fresh variables.
 * Each rule has a test, a rule, an argument variant and an update function. Tests and rules hand
 * tl_let_pred or tl_itllet_pred to the generic RuleGenerator wrappers. The argument variants
 * choose a premise builder by GlobalOptions.tlwithdefinedness; with it set, the builders add
 * premises for the delta and epsilon conditions of the declared terms. Update functions use
 * TLRuleGenerator.generic_update_fun_with_step for rules built by gen_tlrule_arg and
 * RuleGenerator.generic_update_fun for the others.
 */
package kiv.tlrule

import kiv.expr.{Op, _}
import kiv.prog._
import kiv.proof._
import kiv.rule.{RuleGenerator, Rulearg, Rulerestarg, Ruleresult, Testresult, _}
import kiv.signature.DefNewSig
import kiv.tl.Param
import kiv.util._
import kiv.kivstate.Devinfo

object LetRule {

  

  /************* left let rule ****************/

  def update_tl_let_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = {
    // Uses the step-aware update in both option settings, because tl_let_l_rule_arg builds its
    // result with TLRuleGenerator.gen_tlrule_arg either way.
    TLRuleGenerator.generic_update_fun_with_step(x0, x1, x2)
  }
    
  /**
   * Entry point of the left let rule: gen_rule_left gets the rule name, tl_let_pred to pick a left
   * formula led by a let, and tl_let_l_rule_arg to build the premises for it.
   */
  def tl_let_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult,
                    x3: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl let left", tl_let_pred, tl_let_l_rule_arg _)
      .apply(x0, x1, x2, x3)

  def tl_let_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,
                        x3: Devinfo, x4: Rulearg): Ruleresult = {
    // The option only changes the premise builder: modify_tl_let_fun(false) adds delta and epsilon
    // premises for the declared terms, while modify_tl_let_fun_nodelta yields one premise.
    if (GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg(
        "tl let left",
        modify_tl_let_fun(false),
        true)(x0, x1, x2, x3, x4)
    else
      TLRuleGenerator.gen_tlrule_arg(
        "tl let left",
        modify_tl_let_fun_nodelta,
        true)(x0, x1, x2, x3, x4)
  }
  
  def tl_let_l_test(x0: Seq,x1: Goalinfo,x2: Devinfo): Testresult =
    // The test uses the same predicate as tl_let_l_rule, so both look for the same leading let.
    RuleGenerator.gen_test_left(tl_let_pred)(x0, x1, x2)

  def tl_let_l_test_arg(x0: Seq,x1: Goalinfo,x2: Devinfo,x3: Rulearg): Testresult = 
    RuleGenerator.gen_test_arg_left(tl_let_pred)(x0, x1, x2,x3)


  
  /************* right let rule ****************/
  
  def update_tl_let_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = {
    // This switch mirrors tl_let_r_rule_arg. With definedness, the result comes from
    // gen_tlrule_arg and pairs with the step-aware update; otherwise it comes from
    // gen_r_rule_arg_nosplit and pairs with the plain update. Keep both switches in step when
    // changing either.
    if (GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.generic_update_fun_with_step(x0, x1, x2)
    else
      RuleGenerator.generic_update_fun(x0, x1, x2)
  }

    
  def tl_let_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult,
                    x3: Devinfo): Ruleresult =
    // Right-hand counterpart of tl_let_l_rule, picking a formula on the right with tl_let_pred.
    RuleGenerator.gen_rule_right("tl let right", tl_let_pred, tl_let_r_rule_arg _)
      .apply(x0, x1, x2, x3)

  def tl_let_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,
                        x3: Devinfo, x4: Rulearg): Ruleresult = {
    // With definedness, modify_tl_let_fun(true) unfolds the skip step before the body by hand for
    // box and diamond formulas. Without it, the older builder returns plain formulas to
    // gen_r_rule_arg_nosplit.
    if (GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg(
        "tl let right",
        modify_tl_let_fun(true),
        true)(x0, x1, x2, x3, x4)
    else
      RuleGenerator.gen_r_rule_arg_nosplit(
        "tl let right",
        modify_tl_let_fun_old _)
        .apply(x0, x1, x2, x3, x4)
  }

  def tl_let_r_test(x0: Seq,x1: Goalinfo,x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_let_pred)(x0, x1, x2)

  def tl_let_r_test_arg(x0: Seq,x1: Goalinfo,x2: Devinfo,x3: Rulearg): Testresult = 
    RuleGenerator.gen_test_arg_right(tl_let_pred)(x0, x1, x2,x3)



  /******************generation of the premises **********************/

  def modify_tl_let_fun_old(phi: Expr, restseq:Seq, devinfo:Devinfo): List[Expr] = {
    // Replaces the leading let by its body over fresh variables. The body gets a leading Skip, and
    // tau equates each fresh variable with its initial term. Example: for let x = t in p with x
    // renamed to x0, a program formula becomes: exists x0. ((skip; p with x0 for x) and x0 = t and
    // mkalw(x0 primed = x0 double-primed)). The last conjunct appears only if x0 is flexible.
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    // Every variable of phi and of the rest of the sequent goes into pats, which also serves as
    // forbs for the fresh-name generator below.
    val pats = Primitive.detunion_eq (phi.vars, restseq.vars)
    val forbs = pats
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars filter (_.flexiblep)
    // The rename is done on a variable program expression built from the let body, then the
    // program is taken back out, so the old declared variables become the fresh ones inside the
    // body only.
    val new_skipvprog = Comp(Skip, ExprConstrs.mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog)
    // FlatMap2 walks vdecls and new_vdecl_vars in parallel, so they stay aligned by position. A
    // declaration whose vardeclp is false still gets a fresh variable but adds no equation to tau.
    val tau = FormulaFct.mk_conjunction(
      Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
                           if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr))
                           else List(),
                         vdecls,
                         new_vdecl_vars))
    // Only flexible fresh variables get the primed-equals-double-primed constraint, and only they
    // join the program's variable list in new_vl; static fresh variables are bound by the
    // quantifier alone.
    val unch_vars = FormulaFct.mk_conjunction(
      new_vdecl_fvars map (v => FormulaPattern.Eq( ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq (progvl, new_vdecl_fvars)
    val new_phi =
      // Plain program formulas get an existential over the fresh variables. Rely-guarantee box and
      // diamond formulas get a universal with tau as hypothesis, and their rely is strengthened
      // with unch_vars instead of an extra mkalw conjunct.
      phi match {
        case Varprogexpr(_, prog) =>
          val new_varprogexpr = ExprConstrs.mkvarprogexpr(new_vl,prog.repl_leading_stm_nostep(Some(new_skipvprog)))
          ExprConstrs.mkex(new_vdecl_vars,
                           Exprfuns.mkcon(new_varprogexpr,
                                          Exprfuns.mkcon(tau,
                                                         ExprConstrs.mkalw(unch_vars))))
        case Rgbox0(_, rely, guar, inv, prog, psi, excs) =>
          val new_rgbox = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv,
                                              prog.repl_leading_stm_nostep(Some(new_skipvprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgbox))
        case Rgdia0(_, rely, guar, inv, run, prog, psi, excs) =>
          val new_rgdia = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv, run,
                                              prog.repl_leading_stm_nostep(Some(new_skipvprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgdia))
        // Any other formula shape is reported as a user error, since tl_let_pred checks only the
        // leading statement, not the shape of phi.
        case _ => throw Usererror(
          List("unexpected formula in modify_tl_let_fun"))
      }
    List(new_phi)
  }

  /**
   * Same construction as modify_tl_let_fun_old, but the single formula is wrapped in a TLPremise
   * for gen_tlrule_arg; the Goalinfo argument is not read.
   */
  def modify_tl_let_fun_nodelta(phi: Expr, restseq:Seq, rotginfo: Goalinfo, devinfo:Devinfo):
      TLRuleGenerator.TlRuleResult = {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = Primitive.detunion_eq (phi.vars, restseq.vars)
    val forbs = pats
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars filter (_.flexiblep)
    val new_skipvprog = Comp(Skip, ExprConstrs.mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog)
    val tau = FormulaFct.mk_conjunction(
      Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
                           if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr))
                           else List(),
                         vdecls,
                         new_vdecl_vars))
    val unch_vars = FormulaFct.mk_conjunction(
      new_vdecl_fvars map (v => FormulaPattern.Eq( ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq (progvl, new_vdecl_fvars)
    val new_phi: Expr =
      phi match {
        case Varprogexpr(_, prog) =>
          val new_varprogexpr = ExprConstrs.mkvarprogexpr(new_vl,prog.repl_leading_stm_nostep(Some(new_skipvprog)))
          ExprConstrs.mkex(new_vdecl_vars,
                           Exprfuns.mkcon(new_varprogexpr,
                                          Exprfuns.mkcon(tau,
                                                         ExprConstrs.mkalw(unch_vars))))
        case Rgbox0(_, rely, guar, inv, prog, psi, excs) =>
          val new_rgbox = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv,
                                              prog.repl_leading_stm_nostep(Some(new_skipvprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgbox))
        case Rgdia0(_, rely, guar, inv, run, prog, psi, excs) =>
          val new_rgdia = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv, run,
                                              prog.repl_leading_stm_nostep(Some(new_skipvprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgdia))
        case _ => throw Usererror(
          List("unexpected formula in modify_tl_let_fun"))
      }
    import TLRuleGenerator._
    val premise = TLPremise(new_phi, true, false)
    // Only the premise list is filled; the other two parts of the result are empty.
    TlRuleResult(List(premise), List(), List())
  }

  /**
   * Premise builder used when GlobalOptions.tlwithdefinedness is set. The flag right selects the
   * right-rule form for box and diamond formulas and is not read for plain program formulas.
   */
  def modify_tl_let_fun(right: Boolean)
                       (phi: Expr, restseq: Seq, rotginfo: Goalinfo, devinfo: Devinfo):
      TLRuleGenerator.TlRuleResult = {
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val letType = let.prog.typ
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = Primitive.detunion_eq (phi.vars, restseq.vars)
    val forbs = pats

    //collecting deltas and epsilons
    val vdeclTerms = vdecls filter (_.vardeclp) map (_.termAsExpr)
    // deltaEpsilon splits each initial term (of declarations with vardeclp only) into a delta
    // formula and a list of (operation, condition) pairs, the epsilons.
    val (vdeclDeltas, vdeclEpsilons) =
      vdeclTerms.map(_.deltaEpsilon).unzip
    
    // Conjuncts of all deltas are pooled and duplicates dropped: if the delta of x is d1 and that
    // of y is d1 and d2, fullDelta is the conjunction of d1 and d2.
    val fullDelta =
       FormulaFct.mk_t_f_conjunction(
         (vdeclDeltas flatMap (_.split_conjunction)).distinct)
     // Each term's epsilon conditions are cut down to distinct conjuncts and merged into the
     // accumulator with Primitive.detunion. Each resulting pair later yields one throw case.
     val combinedEpsilons =
       vdeclEpsilons.foldLeft(List[(Op, Expr)]())(
         (comb_eps, eps) => {
           val reducedEps =
             eps.map(opEps =>
               (opEps._1,
                FormulaFct.mk_t_f_conjunction(
                  opEps._2.split_conjunction.distinct)))
           Primitive.detunion(reducedEps, comb_eps)
           })

     //long collection of terms needed for the premises
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    // Unlike the older builders, the renamed body below carries no leading Skip; each case adds it
    // where that case needs it.
    val new_vdecl_fvars = new_vdecl_vars filter (_.flexiblep)
    val new_vprog = ExprConstrs.mkvarprogexpr(progvl, let.prog
                                             ).replace(vdecl_vars, new_vdecl_vars,
                                                       true).prog
    val tau = FormulaFct.mk_conjunction(
      Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
                           if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr))
                           else List(),
                         vdecls,
                         new_vdecl_vars))
    val unch_vars = FormulaFct.mk_conjunction(
      new_vdecl_fvars map (v => FormulaPattern.Eq( ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq (progvl, new_vdecl_fvars)

    //now building the actual premises
    val prem_step_dropmain_list =
      phi match {
        // Plain program formula: one premise, a disjunction of the normal case and one throw case
        // per epsilon, so two epsilons give three disjuncts.
        case Varprogexpr(_, prog) =>
          // In each throw case the let becomes skip followed by a throw of the epsilon's
          // operation, typed like the let body, conjoined with that epsilon's condition.
          val eps_elems =
            combinedEpsilons.map(opeps =>
              Exprfuns.mkcon(opeps._2,
                phi.repl_leading_stm_phi(Some(Comp(Skip, Throw0(opeps._1, letType))), true)))
          val new_varprogexpr =
            ExprConstrs.mkvarprogexpr(
              new_vl,
              prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))))
          // The normal case binds the fresh variables existentially and assumes tau, fullDelta and
          // unchanged flexible fresh variables next to the skip-prefixed body.
          val delta_elem =
            ExprConstrs.mkex(
              new_vdecl_vars,
              FormulaFct.mk_t_f_conjunction(
                List(new_varprogexpr, tau, fullDelta, 
                     ExprConstrs.mkalw(unch_vars))))
          val premise =
            TLRuleGenerator.TLPremise(
              FormulaFct.mk_t_f_disjunction(delta_elem :: eps_elems),
              true, false)
          List(premise)
        case Rgbox0(_, rely, guar, inv, prog, psi, excs) =>
          // For box formulas each epsilon gives its own premise: its condition implies phi with
          // the let replaced directly by the throw, with no skip before it. These premises carry
          // the flags false, false, unlike the delta premises.
          val eps_prems =
            combinedEpsilons.map(opeps =>
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(opeps._2,
                  phi.repl_leading_stm_phi(
                    Some(Throw0(opeps._1, letType)), true)),
                false, false))
          val delta_prems =
            // Right form: the new box holds the body without Skip, and two premises cover the skip
            // step. nblveq says the step is neither the last nor blocked, plus Param.mkprimedeqs
            // over new_vl. The first premise asks such a step to meet guar; the second asks Snx of
            // the new box after a step that also meets the full guarantee and rely.
            if (right) {
              val new_rgbox =
                ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
                  guar, inv, prog.repl_leading_stm_nostep(Some(new_vprog)),
                  psi, excs)
              val extrely = new_rgbox.fullrely
              val extguar = new_rgbox.fullguar
              val nblveq =
                Exprfuns.mkcon(Exprfuns.mkneg(Laststep),
                 Exprfuns.mkcon(
                   Exprfuns.mkneg(Blocked),
                   Param.mkprimedeqs(new_vl)))
              val skipphi = Exprfuns.mkcon(nblveq,
                Exprfuns.mkcon(extguar, extrely))
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(fullDelta,
                               ExprConstrs.mkall(new_vdecl_vars,
                                                 Exprfuns.mkimp(Exprfuns.mkcon(tau, nblveq), guar))),
                true, false) ::
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(fullDelta,
                               ExprConstrs.mkall(new_vdecl_vars,
                                                 Exprfuns.mkimp(Exprfuns.mkcon(tau, skipphi), Snx(new_rgbox)))),
                true, false) :: Nil
            } else { //!right: the new body is preceded by a skip step
              // Left form: a single premise, with the Skip kept in front of the renamed body.
              val new_rgbox = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                                  guar, inv,
                                                  prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))),
                                                  psi, excs)
              TLRuleGenerator.TLPremise(Exprfuns.mkimp(fullDelta,
                                                       ExprConstrs.mkall(new_vdecl_vars,
                                                                         Exprfuns.mkimp(tau,
                                                                                        new_rgbox))),
                                        true, false) :: Nil
            }
          // Epsilon premises come first, then the delta premises: with two epsilons the right form
          // yields four premises, the left form three.
          eps_prems ::: delta_prems
        // Diamond formulas follow the box case step by step, with run passed through to the
        // rebuilt diamond.
        case Rgdia0(_, rely, guar, inv, run, prog, psi, excs) =>
          val eps_prems =
            combinedEpsilons.map(opeps =>
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(opeps._2,
                  phi.repl_leading_stm_phi(
                    Some(Throw0(opeps._1, letType)), true)),
                false, false))
          val delta_prems =
            if (right) {
              val new_rgdia =
                ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                    guar, inv, run, prog.repl_leading_stm_nostep(Some(new_vprog)),
                                    psi, excs)
              val extrely = new_rgdia.fullrely
              val extguar = new_rgdia.fullguar
              val nblveq =
                Exprfuns.mkcon(Exprfuns.mkneg(Laststep),
                 Exprfuns.mkcon(
                   Exprfuns.mkneg(Blocked),
                   Param.mkprimedeqs(new_vl)))
              val skipphi = Exprfuns.mkcon(nblveq,
                                           Exprfuns.mkcon(extguar, extrely))
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(fullDelta,
                               ExprConstrs.mkall(new_vdecl_vars,
                                                 Exprfuns.mkimp(Exprfuns.mkcon(tau, nblveq), guar))),
                true, false) ::
              TLRuleGenerator.TLPremise(
                Exprfuns.mkimp(fullDelta,
                               ExprConstrs.mkall(new_vdecl_vars,
                                                 Exprfuns.mkimp(Exprfuns.mkcon(tau, skipphi), Snx(new_rgdia)))),
                true, false) :: Nil
            } else { //!right, see above
              val new_rgdia = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon (rely, unch_vars),
                                                  guar, inv, run, 
                                                  prog.repl_leading_stm_nostep(Some(Comp(Skip, new_vprog))),
                                                  psi, excs)
              TLRuleGenerator.TLPremise(Exprfuns.mkimp(fullDelta,
                                                       ExprConstrs.mkall(new_vdecl_vars,
                                                                         Exprfuns.mkimp(tau, new_rgdia))),
                                        true, false) :: Nil
            }
          eps_prems ::: delta_prems
        case _ =>
          throw Usererror(
            List("unexpected formula in modify_tl_let_fun"))
      }
    TLRuleGenerator.TlRuleResult(prem_step_dropmain_list, Nil, Nil)
  } 
  
  
  
  /******************little helpers getting detected properties**********************/
  def tl_let_pred(phi: Expr, devinfo: Devinfo): Boolean =
    // True when the leading statement of phi satisfies letp; Basicfuns.orl supplies false as the
    // alternative result.
    Basicfuns.orl(phi.leading_stm_tlphi.letp,false)

  def tl_itllet_pred(phi: Expr, devinfo: Devinfo): Boolean =
    // Same check for let* statements through itlletp; the let* rules below use it in place of
    // tl_let_pred.
    Basicfuns.orl(phi.leading_stm_tlphi.itlletp,false)



  /*##########################################################################################*/

  /************* left itllet rule ****************/

  def update_tl_itllet_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = {
    // The let* rules are built by RuleGenerator in both option settings, so the plain update fits
    // either side.
    RuleGenerator.generic_update_fun(x0, x1, x2)
  }
    
  def tl_itllet_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult,
                    x3: Devinfo): Ruleresult =
    // Entry point of the left let* rule, picking a left formula with tl_itllet_pred.
    RuleGenerator.gen_rule_left("tl let* left", tl_itllet_pred, tl_itllet_l_rule_arg _)
      .apply(x0, x1, x2, x3)

  def tl_itllet_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,
                           x3: Devinfo, x4: Rulearg): Ruleresult = {
      // Both let* builders return bare formulas, so the no-split generator of RuleGenerator is
      // used with or without definedness.
      if (GlobalOptions.tlwithdefinedness)
        RuleGenerator.gen_l_rule_arg_nosplit("tl let* left", modify_tl_itllet_fun).apply(x0, x1, x2, x3, x4)
      else
        RuleGenerator.gen_l_rule_arg_nosplit("tl let* left", modify_tl_itllet_fun_nodelta).apply(x0, x1, x2, x3, x4)
  }

  def tl_itllet_l_test(x0: Seq,x1: Goalinfo,x2: Devinfo): Testresult =
    RuleGenerator.gen_test_left(tl_itllet_pred)(x0, x1, x2)

  def tl_itllet_l_test_arg(x0: Seq,x1: Goalinfo,x2: Devinfo,x3: Rulearg): Testresult = 
    RuleGenerator.gen_test_arg_left(tl_itllet_pred)(x0, x1, x2,x3)


  
  /************* right itllet rule ****************/
  
  def update_tl_itllet_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = 
    RuleGenerator.generic_update_fun(x0,x1,x2)

    
  def tl_itllet_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult,
                    x3: Devinfo): Ruleresult =
    // Right-hand counterpart of tl_itllet_l_rule.
    RuleGenerator.gen_rule_right("tl let* right", tl_itllet_pred, tl_itllet_r_rule_arg _)
      .apply(x0, x1, x2, x3)

  def tl_itllet_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult,
                           x3: Devinfo, x4: Rulearg): Ruleresult = {
    // The right side uses the same builders as the left, since the let* builders take no side
    // flag.
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl let* right",
                                          modify_tl_itllet_fun).apply(x0, x1, x2, x3, x4)
    else
      RuleGenerator.gen_r_rule_arg_nosplit("tl let* right",
                                          modify_tl_itllet_fun_nodelta).apply(x0, x1, x2, x3, x4)
    }

  def tl_itllet_r_test(x0: Seq,x1: Goalinfo,x2: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_itllet_pred)(x0, x1, x2)

  def tl_itllet_r_test_arg(x0: Seq,x1: Goalinfo,x2: Devinfo,x3: Rulearg): Testresult = 
    RuleGenerator.gen_test_arg_right(tl_itllet_pred)(x0, x1, x2,x3)




  /******************generation of the premises **********************/

  def modify_tl_itllet_fun(phi: Expr, restseq:Seq, devinfo:Devinfo): List[Expr] = {
    // Definedness builder for let*. Deltas, epsilons and fresh variables are computed as in
    // modify_tl_let_fun, but no Skip step is inserted anywhere: the body and each throw replace
    // the let directly. Box and diamond formulas get one delta premise on either side. It returns
    // bare formulas for RuleGenerator.
    val let = phi.leading_stm_tlphi
    val letType = let.prog.typ
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = Primitive.detunion_eq (phi.vars, restseq.vars)
    val forbs = pats

    //collecting deltas and epsilons
    val vdeclTerms = vdecls filter (_.vardeclp) map (_.termAsExpr)
    val (vdeclDeltas, vdeclEpsilons) =
      vdeclTerms.map(_.deltaEpsilon).unzip
    
    val fullDelta =
       FormulaFct.mk_t_f_conjunction(
         (vdeclDeltas flatMap (_.split_conjunction)).distinct)
     val combinedEpsilons =
       vdeclEpsilons.foldLeft(List[(Op, Expr)]())(
         (comb_eps, eps) => {
           val reducedEps =
             eps.map(opEps =>
               (opEps._1,
                FormulaFct.mk_t_f_conjunction(
                  opEps._2.split_conjunction.distinct)))
           Primitive.detunion(reducedEps, comb_eps)
           })

     //long collection of terms needed for the premises
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars filter (_.flexiblep)
    val new_vprog = ExprConstrs.mkvarprogexpr(progvl, let.prog
                                             ).replace(vdecl_vars, new_vdecl_vars,
                                                       true).prog
    val tau = FormulaFct.mk_conjunction(
      Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
                           if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr))
                           else List(),
                         vdecls,
                         new_vdecl_vars))
    val unch_vars = FormulaFct.mk_conjunction(
      new_vdecl_fvars map (v => FormulaPattern.Eq( ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq (progvl, new_vdecl_fvars)

    //now building the actual premises
    phi match {
      case Varprogexpr(_, prog) =>
        // Each throw case puts the bare throw in place of the let, unlike the skip-prefixed throw
        // of the let rule.
        val eps_elems =
          combinedEpsilons.map(opeps =>
            Exprfuns.mkcon(opeps._2,
              phi.repl_leading_stm_phi(Some(Throw0(opeps._1, letType)), true)))
        val new_varprogexpr =
          ExprConstrs.mkvarprogexpr(
            new_vl,
            prog.repl_leading_stm_nostep(Some(new_vprog)))
        // The normal case binds the fresh variables existentially over the body without Skip, tau,
        // fullDelta and unchanged flexible fresh variables.
        val delta_elem =
          ExprConstrs.mkex(
            new_vdecl_vars,
            FormulaFct.mk_t_f_conjunction(
              List(new_varprogexpr, tau, fullDelta, 
                   ExprConstrs.mkalw(unch_vars))))
        // With no epsilons, the list passed to the disjunction holds only delta_elem.
        List(FormulaFct.mk_t_f_disjunction(delta_elem :: eps_elems))
      case Rgbox0(_, rely, guar, inv, prog, psi, excs) =>
        val eps_prems =
          combinedEpsilons.map(opeps =>
            Exprfuns.mkimp(opeps._2,
              phi.repl_leading_stm_phi(
                Some(Throw0(opeps._1, letType)), true)))
        val new_rgbox =
          ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
            guar, inv, prog.repl_leading_stm_nostep(Some(new_vprog)),
            psi, excs)
        // The delta premise assumes fullDelta, then quantifies the fresh variables universally
        // with tau as hypothesis of the rebuilt box.
        val delta_prem = Exprfuns.mkimp(fullDelta,
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgbox)))
        // Epsilon implications come first and the delta implication last, so n epsilons give n + 1
        // formulas.
        eps_prems ::: List(delta_prem)
      case Rgdia0(_, rely, guar, inv, run, prog, psi, excs) =>
        val eps_prems =
          combinedEpsilons.map(opeps =>
            Exprfuns.mkimp(opeps._2,
              phi.repl_leading_stm_phi(
                Some(Throw0(opeps._1, letType)), true)))
        val new_rgdia =
          ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars),
                              guar, inv, run, prog.repl_leading_stm_nostep(Some(new_vprog)),
                              psi, excs)
        val delta_prem = Exprfuns.mkimp(fullDelta,
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgdia)))
        // Same order as the box case: the epsilon implications, then the single delta implication
        // for the diamond.
        eps_prems ::: List(delta_prem)
      case _ =>
        throw Usererror(
          List("unexpected formula in modify_tl_itllet_fun"))
      }
  } 

  def modify_tl_itllet_fun_nodelta(phi: Expr, restseq:Seq, devinfo:Devinfo): List[Expr] = {
    // Same as modify_tl_let_fun_old, except that the renamed body replaces the let without a
    // leading Skip; one formula is returned.
    val let = phi.leading_stm_tlphi
    val vdecls = let.vdl
    val vdecl_vars = vdecls map (_.vari)
    val progvl = phi.vl
    val pats = Primitive.detunion_eq (phi.vars, restseq.vars)
    val forbs = pats
    val new_vdecl_vars = DefNewSig.new_xov_list(vdecl_vars, pats, forbs, true)
    val new_vdecl_fvars = new_vdecl_vars filter (_.flexiblep)
    val new_vprog = ExprConstrs.mkvarprogexpr(progvl, let.prog).replace(vdecl_vars, new_vdecl_vars, true).prog
    val tau = FormulaFct.mk_conjunction(
      Primitive.FlatMap2((vd: Vdecl, newx: Xov) =>
                           if (vd.vardeclp) List(FormulaPattern.Eq(newx, vd.termAsExpr))
                           else List(),
                         vdecls,
                         new_vdecl_vars))
    val unch_vars = FormulaFct.mk_conjunction(
      new_vdecl_fvars map (v => FormulaPattern.Eq( ExprConstrs.mkprime(v), ExprConstrs.mkdprime(v))))
    val new_vl = Primitive.detunion_eq (progvl, new_vdecl_fvars)
    val new_phi =
      phi match {
        case Varprogexpr(_, prog) =>
          val new_varprogexpr = ExprConstrs.mkvarprogexpr(new_vl,prog.repl_leading_stm_nostep(Some(new_vprog)))
          ExprConstrs.mkex(new_vdecl_vars,
                           Exprfuns.mkcon(new_varprogexpr,
                                          Exprfuns.mkcon(tau,
                                                         ExprConstrs.mkalw(unch_vars))))
        case Rgbox0(_, rely, guar, inv, prog, psi, excs) =>
          val new_rgbox = ExprConstrs.mkrgbox(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv,
                                              prog.repl_leading_stm_nostep(Some(new_vprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgbox))
        case Rgdia0(_, rely, guar, inv, run, prog, psi, excs) =>
          val new_rgdia = ExprConstrs.mkrgdia(new_vl, Exprfuns.mkcon(rely, unch_vars),
                                              guar, inv, run,
                                              prog.repl_leading_stm_nostep(Some(new_vprog)),
                                           psi, excs)
          ExprConstrs.mkall(new_vdecl_vars, Exprfuns.mkimp(tau, new_rgdia))
        case _ => throw Usererror(
          List("unexpected formula in modify_tl_itllet_fun"))
      }
    List(new_phi)
  }

}
