/*
 * Builds the sequent-calculus rules for temporal-logic formulas whose leading statement is an `if`
 * or an `itlif`, in left and right forms plus positive and negative forms that keep only one
 * branch. Recognisers such as tl_if_pred inspect the leading statement, and the test functions
 * hand them to RuleGenerator to find an applicable formula. Each `*_rule_arg` reads
 * GlobalOptions.tlwithdefinedness to choose between a definedness-aware premise builder
 * (modify_tl_if_fun, modify_tl_itlif_fun) and a plain one (the `_nodelta` variants). Three flags
 * select the side and the branches: leftp, justposp and justnegp. `if` rules go through
 * TLRuleGenerator and return TLPremise lists, while `itlif` rules return plain formula lists to
 * RuleGenerator's nosplit builders. The update functions only forward to generic goal-info
 * updaters.
 */
package kiv.tlrule

import kiv.proof._
import kiv.rule._
import kiv.tlrule.TLRuleGenerator.TLPremise
import kiv.tlrule.TLRuleGenerator.TlRuleResult
import kiv.kivstate.Devinfo
import kiv.expr.Blocked
import kiv.expr.Expr
import kiv.expr.Exprfuns
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct
import kiv.expr.FormulaPattern
import kiv.expr.LastExc
import kiv.expr.Laststep
import kiv.expr.Snx
import kiv.expr.Varprogexpr
import kiv.prog.Exprprog
import kiv.prog.ProgConstrs
import kiv.prog.Skip
import kiv.prog.Throw0
import kiv.tl.Param
import kiv.util.Basicfuns
import kiv.util.GlobalOptions

/**
 * 
 * TL rules for if and itlif statements.
 *
 */
object IfRules {
  val finalstateformula = FormulaPattern.Con(Laststep, FormulaPattern.Neg(LastExc(None)))
  

  /***
   * left if-rule for ordinary if-stm. 
   *  
   * (p =right+> \alpha) =left+> p=
   * \exist h _?: h=thenType, if test != true then (p=reps\alpha =epsion(test)=> h)
   *      and (test /\ p=\delta) =left> \alpha 
   *      and (not test /\ p=\delta) =left> beta$; hier beta is else statement or skip or <> true 
   *                    depending on optional else is defined and add Skip parameter.
   */

  def tl_if_pred(phi : Expr, devinfo:Devinfo) = 
    // The guard needs three things: the leading statement is an `if`, its test is an expression,
    // and unprimedplfmap holds for that test. The second thunk supplies false when the first does
    // not succeed, so this recogniser yields a Boolean instead of a failure.
    Basicfuns.orl(()=>{val ifstm = phi.leading_stm_tlphi()
                   ifstm.ifp && ifstm.bxp.exprp && ifstm.bxp.asInstanceOf[Expr].unprimedplfmap},
                  ()=>false)
  
  /**
   * Uses the same shape check as tl_if_pred, then asks RuleGenerator.logic_test_uniform about the
   * test itself against the sequent, so the positive rules apply only when that check succeeds;
   * any other shape fails at once.
   */
  def tl_if_pos_pred(phi : Expr, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
    val ifstm = phi.leading_stm_tlphi()
    if(ifstm.ifp && ifstm.bxp.exprp && ifstm.bxp.asInstanceOf[Expr].unprimedplfmap)
      RuleGenerator.logic_test_uniform(ifstm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
    else Basicfuns.fail
  }
  
  /**
   * Mirror of tl_if_pos_pred that passes the negated test, so the negative rules depend on ¬test
   * instead of test.
   */
  def tl_if_neg_pred(phi : Expr, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
    val ifstm = phi.leading_stm_tlphi()
    if(ifstm.ifp && ifstm.bxp.exprp && ifstm.bxp.asInstanceOf[Expr].unprimedplfmap)
      RuleGenerator.logic_test_uniform(Exprfuns.mkneg(ifstm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
    else Basicfuns.fail
  }
  
  //leftp = true : tl_if_l_rule; leftp = false: tl_if_r_rule
  def modify_tl_if_fun_nodelta(leftp: Boolean, justposp:Boolean, justnegp:Boolean)
			      (phi : Expr,  restseq : Seq,  rotginfo:Goalinfo,  devinfo:Devinfo) : TlRuleResult = {
    // Sketch of the result for a program formula with leftp = true and both flags false: two
    // premises, alpha1 ∧ test ∧ nblveq and alpha2 ∧ ¬test ∧ nblveq. justposp drops the second
    // premise, justnegp drops the first, and setting both would yield none.
    val ifstm = phi.leading_stm_tlphi()
    val test = ifstm.bxp.asInstanceOf[Expr]
    // System option: when true, the else branch is always taken from prog2, so a missing else
    // becomes whatever prog2 returns instead of optprog2.
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    // alpha1 is phi with the leading `if` replaced by its then branch. The `if` rules pass false
    // here; the itlif rules and the throw branches pass true.
    val alpha1 = phi.repl_leading_stm_phi(Some(ifstm.prog1), false)
    // alpha2 is phi with the else branch in front. If that substitution does not succeed, a
    // next-step formula over finalstateformula takes its place. For a formula without a program,
    // the fallback also implies phi.fma, so the original formula still follows from a final state.
    val alpha2 = Basicfuns.orl(()=>phi.repl_leading_stm_phi(if(addskipwhennoelse) Some(ifstm.prog2) else ifstm.optprog2, false),
			  ()=>Snx(if(phi.varprogexprp) finalstateformula else mkimp(finalstateformula, phi.fma)))
    // nblveq is ¬Blocked joined with the primed equalities that Param.mkprimedeqs builds over
    // phi.vl. Every premise below carries it as a side condition of the step.
    val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))
    // Program formulas (varprogexprp) have no rely/guarantee part, so only the branch formulas and
    // nblveq are combined. On the left each branch becomes its own premise. On the right one
    // premise holds ite(test, alpha1, alpha2), or a single guarded branch when a flag restricts
    // it.
    val prem_list = if(phi.varprogexprp)
		      if(leftp) (if(justnegp) Nil else List(mkcon(alpha1,mkcon(test, nblveq)))) ::: (if(justposp) Nil else List(mkcon(alpha2,mkcon(mkneg(test), nblveq))))
    		else mkcon(if(justnegp) mkcon(alpha2, mkneg(test)) else if(justposp) mkcon(alpha1, test) else mkite(test, alpha1, alpha2),
			     nblveq)::Nil
		      else {
                // For a formula with rely/guarantee, extrely and extguar come from phi and are
                // woven into the premises. A premise must hold only while the step is not blocked
                // and is not the last step.
                val extrely = phi.fullrely
		        val extguar = phi.fullguar
		        // Left side: one premise saying that a non-blocked, non-final step gives the
		        // guarantee, and that the rely then implies the chosen branch. Right side: a
		        // separate premise for the guarantee (extguar.fma1), plus one premise per kept
		        // branch, each assuming its test outcome, the step condition and the rely.
		        if(leftp) mkimp(mkcon(nblveq,mkneg(Laststep)),
				              mkcon(extguar,
     					                mkimp(extrely,
						                      if(justnegp) mkcon(alpha2, mkneg(test))
						                      else if(justposp) mkcon(alpha1, test)
                                              else mkite(test, alpha1, alpha2)))) :: Nil
		        else mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1) ::
			         (	if(justnegp) Nil 
			    	        else 	mkimp(mkcon(test,
					                        mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)),
					                      alpha1) :: Nil) :::
			         (if(justposp) Nil else 
				          mkimp(mkcon(mkneg(test),
				        		      mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)),
				        		    alpha2) :: Nil)    
		      }

    // Every premise built here gets the same flags (true, false). In modify_tl_if_fun the
    // exception premises take false in the first flag instead, so the flag marks the normal-branch
    // premises.
    TlRuleResult(prem_list.map(x => TLPremise(x, true, false)), Nil, Nil)
  }
  
  /**
   * Definedness-aware version of modify_tl_if_fun_nodelta. test.deltaEpsilon returns testdelta and
   * epslist, a list of pairs (exception, condition). For each pair it adds a branch where the
   * leading statement becomes Throw0 of that exception, typed like the then branch. With an empty
   * epslist the map adds nothing and the fold returns its seed, so the result matches the nodelta
   * shape. One difference remains: on the left side of a program formula, testdelta is also
   * conjoined to each branch.
   */
  def modify_tl_if_fun(leftp: Boolean, justposp:Boolean, justnegp:Boolean)
		      (phi : Expr,  restseq : Seq,  rotginfo:Goalinfo,  devinfo:Devinfo) : TlRuleResult = {
    val ifstm = phi.leading_stm_tlphi()
    // The thrown statement gets the then branch's type, so the substituted Throw0 fits where the
    // `if` stood.
    val thenType = ifstm.prog1.typ
    val test = ifstm.bxp.asInstanceOf[Expr]
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val alpha1 = phi.repl_leading_stm_phi(Some(ifstm.prog1), false)
    val alpha2 = Basicfuns.orl(()=>phi.repl_leading_stm_phi(if(addskipwhennoelse) Some(ifstm.prog2) else ifstm.optprog2, false),
			  ()=>Snx(if(phi.varprogexprp) finalstateformula else mkimp(finalstateformula, phi.fma)))
    val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))
    // testdelta is joined only into the branch premises of the left program case below. The other
    // cases use just epslist.
    val (testdelta, epslist) = test.deltaEpsilon
    // Left side of a program formula: one premise per exception pair, of the form condition ∧
    // phi-with-Throw0, flagged (false, false), followed by the branch premises built with
    // mk_t_f_conjunction. Right side: one premise. foldRight nests the conditions so the first
    // pair is tested outermost. For example, [(e1,c1),(e2,c2)] gives ite(c1, throw e1, ite(c2,
    // throw e2, base)), and each throw is preceded by Skip.
    val prem_list = if(phi.varprogexprp)
		      if(leftp) epslist.map(opeps => TLPremise(mkcon(opeps._2, phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)),true)), false, false)) ::: 
				(if(justnegp) Nil else TLPremise(FormulaFct.mk_t_f_conjunction(List(alpha1, test, testdelta, nblveq)), true, false) :: Nil) :::
				(if(justposp) Nil else TLPremise(FormulaFct.mk_t_f_conjunction(List(alpha2, mkneg(test), testdelta, nblveq)), true, false)::Nil)
    		   else TLPremise(epslist.foldRight(if(justnegp) FormulaFct.mk_t_f_conjunction(List(alpha2, mkneg(test), nblveq))
    		                                    else if(justposp) FormulaFct.mk_t_f_conjunction(List(alpha1,test,nblveq))
    		                                    else FormulaFct.mk_t_f_conjunction(List(mkite(test,alpha1,alpha2),nblveq)))
    		   									((opeps,expr) => mkite(opeps._2,
    		   												           phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip,Throw0(opeps._1,thenType))),true),
    		   												           expr)), true, false) :: Nil
		      else {
                // Without a program, the left side wraps the whole step implication in the same
                // foldRight chain of exception ites (Skip then Throw0), giving a single premise.
                // The right side instead lists one implication per exception pair, condition →
                // phi-with-Throw0, before the guarantee premise and the branch premises.
                val extrely = phi.fullrely
		        val extguar = phi.fullguar
		        if(leftp) TLPremise(epslist.foldRight(mkimp(mkcon(nblveq,mkneg(Laststep)),
				              mkcon(extguar,
     					                mkimp(extrely,
						                      if(justnegp) mkcon(alpha2, mkneg(test))
						                      else if(justposp) mkcon(alpha1, test)
                                              else mkite(test, alpha1, alpha2)))))
		        									((opeps,expr) => mkite(opeps._2,
		        															phi.repl_leading_stm_phi(Some(ProgConstrs.mkcomp(Skip,Throw0(opeps._1,thenType))),true),
		        															expr)), true, false) :: Nil
		        else epslist.map(opeps => TLPremise(mkimp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)),true)), false, false)) ::: 
		                TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1), true,false) ::
			             (	if(justnegp) Nil 
			    	        else 	TLPremise(mkimp(mkcon(test,
					                        mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)),
					                      alpha1), true, false) :: Nil) :::
			             (if(justposp) Nil else 
				              TLPremise(mkimp(mkcon(mkneg(test),
				        		      mkcon(mkcon(nblveq,mkneg(Laststep)), extrely)),
				        		    alpha2), true, false) :: Nil)    
		      }

    // Unlike the nodelta version, prem_list already holds TLPremise values with their own flags,
    // so it is passed on unchanged.
    TlRuleResult(prem_list, Nil, Nil)
  }
  
  /**
   * Locating an applicable `if` formula on the left or right of the sequent is left to
   * RuleGenerator's generic tests. The `_arg` forms take the position from the rule argument, and
   * all of them use tl_if_pred as the filter.
   */
  def tl_if_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_if_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_if_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_if_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_if_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_if_pred)(seq, goalinfo, devinfo)
  def tl_if_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_if_pred)(seq, goalinfo, devinfo)

  /**
   * Flags (true, false, false): left side with both branches. The global definedness option
   * decides whether exception branches and testdelta are generated. The final true passed to
   * gen_tlrule_arg is the same for all `if` rules here.
   */
  def tl_if_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if left", modify_tl_if_fun(true, false, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if left", modify_tl_if_fun_nodelta(true, false, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
  /**
   * Flags (false, false, false): right side, both branches. Apart from the side, it works like
   * tl_if_l_rule_arg.
   */
  def tl_if_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if right", modify_tl_if_fun(false, false, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if right", modify_tl_if_fun_nodelta(false, false, false), true)(seq,goalinfo, testresult, devinfo, rulearg)

  /**
   * The rule entry points pair tl_if_pred with the matching `_rule_arg` function through
   * RuleGenerator's generic left and right rule builders.
   */
  def tl_if_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl if left", tl_if_pred, tl_if_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_if_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl if right", tl_if_pred, tl_if_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  /**
   * Every `if` rule updates its goal info through TLRuleGenerator.generic_update_fun_with_step,
   * while the itlif rules use RuleGenerator.generic_update_fun.
   */
  def update_tl_if_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)
  def update_tl_if_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)

  /***
   * positiv/negativ if rule for ordinary if stm. 
   * p=right+> if test then \alpha else beta fi =right +> q
   * implies: test /\ p=right+U> q= /\ p=\alpha =right+W> q= 
   *      or (not test /\ p=right+U> q= /\ p=\beta =right+W> q=)
   * where beta is else prog or skip-prog when no else is defined or skip add parameter is true.
   * 
   */
  def tl_if_pos_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    // The positive and negative tests use the `_testres` variants, so the Testresult that
    // tl_if_pos_pred or tl_if_neg_pred produces from logic_test_uniform is what the rule later
    // receives.
    RuleGenerator.gen_test_arg_right_testres(tl_if_pos_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_if_pos_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_left_testres(tl_if_pos_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_if_neg_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_right_testres(tl_if_neg_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_if_neg_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_left_testres(tl_if_neg_pred)(seq, goalinfo, devinfo, rulearg)
    
  /**
   * Forms without the argument are used when no position is supplied. They use the same pos/neg
   * predicates as the `_arg` forms above.
   */
  def tl_if_pos_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_if_pos_pred)(seq, goalinfo, devinfo)
  def tl_if_pos_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_if_pos_pred)(seq, goalinfo, devinfo)
  def tl_if_neg_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_if_neg_pred)(seq, goalinfo, devinfo)
  def tl_if_neg_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_if_neg_pred)(seq, goalinfo, devinfo)
  
  /**
   * justposp = true keeps only the then branch. In the nodelta left program case, for example,
   * this gives the single premise alpha1 ∧ test ∧ nblveq. This stays consistent only because the
   * positive predicate already checked the test.
   */
  def tl_if_pos_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if positive left", modify_tl_if_fun(true, true, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if positive left", modify_tl_if_fun_nodelta(true, true, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
  /**
   * Right side with only the then branch, for example ite replaced by alpha1 ∧ test.
   */
  def tl_if_pos_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if positive right", modify_tl_if_fun(false, true, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if positive right", modify_tl_if_fun_nodelta(false, true, false), true)(seq,goalinfo, testresult, devinfo, rulearg)
  /**
   * justnegp = true keeps only the else branch, alpha2 with ¬test. This pairs with tl_if_neg_pred,
   * which checked the negated test.
   */
  def tl_if_neg_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if negative left", modify_tl_if_fun(true, false, true), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if negative left", modify_tl_if_fun_nodelta(true, false, true), true)(seq,goalinfo, testresult, devinfo, rulearg)
  /**
   * Right side with only the else branch.
   */
  def tl_if_neg_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      TLRuleGenerator.gen_tlrule_arg("tl if negative right", modify_tl_if_fun(false, false, true), true)(seq,goalinfo, testresult, devinfo, rulearg)
    else TLRuleGenerator.gen_tlrule_arg("tl if negative right", modify_tl_if_fun_nodelta(false, false, true), true)(seq,goalinfo, testresult, devinfo, rulearg)

  /**
   * The positive and negative rule entry points use the `_testres` builders with the pos/neg
   * predicates, so the test outcome travels with the rule application.
   */
  def tl_if_pos_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("tl if positive left", tl_if_pos_pred, tl_if_pos_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_if_pos_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("tl if positive right", tl_if_pos_pred, tl_if_pos_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_if_neg_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("tl if negative left", tl_if_neg_pred, tl_if_neg_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_if_neg_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("tl if negative right", tl_if_neg_pred, tl_if_neg_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  /**
   * The positive and negative `if` rules share the same step-aware updater as the plain `if`
   * rules.
   */
  def update_tl_if_pos_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)
  def update_tl_if_pos_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)
  def update_tl_if_neg_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)
  def update_tl_if_neg_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, restarg)
   
  /***
   * left itlif-rule for ordinary itlif-stm. 
   * (p =right+> \alpha) =left+> p=
   * \exist h :_?, if test != true then (p=reps\alpha =epsion(test)=> h)
   *      and (test /\ p=right+> \alpha) =left> \alpha 
   *      and (not test /\ p=right+> \alpha) =left> beta; hier beta is else statement or schemastetement (p=right+> \alpha) phi depending on else is defined.
   */
  def tl_itlif_pred(phi : Expr, devinfo:Devinfo) = 
    // Unlike tl_if_pred, this recogniser checks only that the leading statement is an itlif. Tests
    // that are not plain are handled later by modify_tl_itlif_fun_nodelta's disjunction case. The
    // second thunk turns a failed lookup into false.
    Basicfuns.orl(()=>phi.leading_stm_tlphi.itlifp, ()=>false)

  /**
   * The positive itlif recogniser still requires an expression test satisfying unprimedplfmap
   * before asking logic_test_uniform about the test.
   */
  def tl_itlif_pos_pred(phi : Expr, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
    val itlifstm = phi.leading_stm_tlphi()
    if(itlifstm.itlifp && itlifstm.bxp.exprp && itlifstm.bxp.asInstanceOf[Expr].unprimedplfmap)
     RuleGenerator.logic_test_uniform(itlifstm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
    else Basicfuns.fail
  }
  
  /**
   * Negative counterpart of tl_itlif_pos_pred; it passes the negated test to logic_test_uniform.
   */
  def tl_itlif_neg_pred(phi : Expr, seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
    val itlifstm = phi.leading_stm_tlphi()
    if(itlifstm.itlifp && itlifstm.bxp.exprp && itlifstm.bxp.asInstanceOf[Expr].unprimedplfmap)
    	RuleGenerator.logic_test_uniform(Exprfuns.mkneg(itlifstm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
   	else Basicfuns.fail
  }
  
  /**
   * Returns a function that produces plain formulas rather than TLPremises, in the form the
   * nosplit builders of RuleGenerator take. On the left side the branches are conjunctions with
   * test or ¬test. On the right side they become implications from test or ¬test. The same flags
   * drop one branch.
   */
  def modify_tl_itlif_fun_nodelta(leftp:Boolean, justposp:Boolean, justnegp:Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
				 (phi : Expr, restseq : Seq, devinfo:Devinfo) => {
    val itlifstm = phi.leading_stm_tlphi()
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val test = itlifstm.bxp.asInstanceOf[Expr]
    // This branch split needs a test that satisfies unprimedplfmap. Any other test takes the else
    // part, which ignores leftp, justposp and justnegp.
    if(test.unprimedplfmap){
      // Here substitution passes true, unlike the `if` rules. When the else branch cannot be
      // substituted, the fallback is finalstateformula itself, not wrapped in Snx.
      val alpha1 = phi.repl_leading_stm_phi(Some(itlifstm.prog1), true)
      val alpha2 = Basicfuns.orl(()=>phi.repl_leading_stm_phi(if(addskipwhennoelse) Some(itlifstm.prog2) else itlifstm.optprog2, true),
			    ()=>if(phi.varprogexprp) finalstateformula else mkimp(finalstateformula, phi.fma))
      if(leftp) 
	      (if(justnegp) Nil else List(mkcon(alpha1, test))) :::
	      (if(justposp) Nil else List(mkcon(alpha2, mkneg(test))))
      else (if(justnegp) Nil else List(mkimp(test, alpha1))) :::
	       (if(justposp) Nil else List(mkimp(mkneg(test), alpha2)))   
    } else {
      // For a test that is not plain, each branch turns into an expression program: the test (or
      // its negation) joined with a program formula over phi.vl that runs the corresponding
      // statement.
      val newprog1 = Exprprog(FormulaPattern.Con(test, Varprogexpr(phi.vl, itlifstm.prog1)))
      // If neither the option nor an else branch exists, the negated branch ends with Laststep ∧
      // ¬LastExc(None), the same shape as finalstateformula.
      val newprog2 = Exprprog(FormulaPattern.Con(test.negate,
                                                 if(addskipwhennoelse || itlifstm.optprog2.isDefined) Varprogexpr(phi.vl, itlifstm.prog2)
                                                 else FormulaPattern.Con(Laststep, FormulaPattern.Neg(LastExc(None)))))
      // The result is always a one-element list holding the disjunction of phi with each new
      // program put in front.
      List(FormulaPattern.Dis(phi.repl_leading_stm_phi(Some(newprog1), true),phi.repl_leading_stm_phi(Some(newprog2), true)))
    }
  } 
  
  /**
   * Definedness-aware itlif premises. Every pair in epslist contributes a throw formula first:
   * condition ∧ phi-with-Throw0 on the left, condition → phi-with-Throw0 on the right. After these
   * come the kept branches, each joined with testdelta. An empty epslist leaves only the branch
   * formulas.
   */
  def modify_tl_itlif_fun(leftp:Boolean, justposp:Boolean, justnegp:Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
			 (phi : Expr, restseq : Seq, devinfo:Devinfo) => {
    val itlifstm = phi.leading_stm_tlphi()
    val test = itlifstm.bxp.asInstanceOf[Expr]
    // The then branch's type is given to every Throw0 so the substituted statement matches it.
    val thenType = itlifstm.prog1.typ
    val (testdelta, epslist) = test.deltaEpsilon
    val addskipwhennoelse = devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse
    val alpha1 = phi.repl_leading_stm_phi(Some(itlifstm.prog1), true)
    val alpha2 = Basicfuns.orl(()=>phi.repl_leading_stm_phi(if(addskipwhennoelse) Some(itlifstm.prog2) else itlifstm.optprog2, true),
    						   ()=>if(phi.varprogexprp) finalstateformula else mkimp(finalstateformula, phi.fma))
    // On the right side, an else branch that fell back to the bare finalstateformula is rewritten
    // as finalstateformula → phi.fma. For a program formula with no else and the option off, the
    // premise becomes (¬test ∧ testdelta) → (finalstateformula → phi.fma). A fallback that already
    // holds the implication does not equal finalstateformula and is kept as it is.
    if(leftp)
      epslist.map(opeps => mkcon(opeps._2,
                                 phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)),true))) :::
      (if(justnegp) Nil else List(mkcon(alpha1, mkcon(test, testdelta)))) :::
      (if(justposp) Nil else List(mkcon(alpha2, mkcon(mkneg(test), testdelta))))
    else  epslist.map(opeps => mkimp(opeps._2,
                                     phi.repl_leading_stm_phi(Some(Throw0(opeps._1,thenType)),true))) :::
          (if(justnegp) Nil else List(mkimp(mkcon(test, testdelta), alpha1))) :::
          (if(justposp) Nil else List(mkimp(mkcon(mkneg(test), testdelta), if(alpha2 != finalstateformula) alpha2 else mkimp(alpha2,phi.fma))))
  }
  
  /**
   * The itlif tests reuse RuleGenerator's generic left/right tests with tl_itlif_pred, which
   * accepts any itlif whatever its test looks like.
   */
  def tl_itlif_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_itlif_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_itlif_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_itlif_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_itlif_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_itlif_pred)(seq, goalinfo, devinfo)
  def tl_itlif_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_itlif_pred)(seq, goalinfo, devinfo)

  /**
   * The itlif rules build their premises through gen_l_rule_arg_nosplit and
   * gen_r_rule_arg_nosplit. The definedness option again chooses the builder, and the flags here
   * keep both branches.
   */
  def tl_itlif_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl if* left", modify_tl_itlif_fun(true, false, false))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_l_rule_arg_nosplit("tl if* left", modify_tl_itlif_fun_nodelta(true, false, false))(seq,goalinfo, testresult, devinfo, rulearg)
  def tl_itlif_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl if* right", modify_tl_itlif_fun(false, false, false))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_r_rule_arg_nosplit("tl if* right", modify_tl_itlif_fun_nodelta(false, false, false))(seq,goalinfo, testresult, devinfo, rulearg)

  /**
   * Entry points for the plain itlif rules; they pair tl_itlif_pred with the rule_arg functions
   * above.
   */
  def tl_itlif_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl if* left", tl_itlif_pred, tl_itlif_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_itlif_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl if* right", tl_itlif_pred, tl_itlif_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  /**
   * The itlif rules update goal info with RuleGenerator.generic_update_fun, not the step-aware
   * TLRuleGenerator version used for `if`.
   */
  def update_tl_itlif_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_tl_itlif_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)

  /***
   * positiv/negativ itlif rule for ordinary itlif stm. 
   * p=right+> if test then \alpha else beta fi =right +> q
   * implies: test /\ p=right+> \alpha =right+U> q= 
   *      or (not test /\ p=\beta =right+> q=)
   * where beta is else prog or (p=right+> \alpha) / schemata statement (phi).
   * 
   */
  def tl_itlif_pos_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    // The positive and negative itlif tests use the `_testres` variants with the pos/neg
    // predicates, which require a plain test and check it with logic_test_uniform.
    RuleGenerator.gen_test_arg_right_testres(tl_itlif_pos_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_itlif_pos_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_left_testres(tl_itlif_pos_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_itlif_neg_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_right_testres(tl_itlif_neg_pred)(seq, goalinfo, devinfo, rulearg)
  def tl_itlif_neg_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) = 
    RuleGenerator.gen_test_arg_left_testres(tl_itlif_neg_pred)(seq, goalinfo, devinfo, rulearg)
    
  /**
   * Argument-free forms of the positive and negative itlif tests.
   */
  def tl_itlif_pos_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_itlif_pos_pred)(seq, goalinfo, devinfo)
  def tl_itlif_pos_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_itlif_pos_pred)(seq, goalinfo, devinfo)
  def tl_itlif_neg_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(tl_itlif_neg_pred)(seq, goalinfo, devinfo)
  def tl_itlif_neg_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(tl_itlif_neg_pred)(seq, goalinfo, devinfo)

  
  /**
   * Only the then branch is kept (true, true, false). With the nodelta builder and a plain test,
   * the left result is the single formula alpha1 ∧ test.
   */
  def tl_itlif_pos_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl if* positive left", modify_tl_itlif_fun(true, true, false))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_l_rule_arg_nosplit("tl if* positive left", modify_tl_itlif_fun_nodelta(true, true, false))(seq,goalinfo, testresult, devinfo, rulearg)
  def tl_itlif_pos_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl if* positive right", modify_tl_itlif_fun(false, true, false))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_r_rule_arg_nosplit("tl if* positive right", modify_tl_itlif_fun_nodelta(false, true, false))(seq,goalinfo, testresult, devinfo, rulearg)
  /**
   * Only the else branch is kept (justnegp). With the nodelta builder and a plain test, the right
   * result is ¬test → alpha2.
   */
  def tl_itlif_neg_l_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl if* negative left", modify_tl_itlif_fun(true, false, true))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_l_rule_arg_nosplit("tl if* negative left", modify_tl_itlif_fun_nodelta(true, false, true))(seq,goalinfo, testresult, devinfo, rulearg)
  def tl_itlif_neg_r_rule_arg(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
    if(GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl if* negative right", modify_tl_itlif_fun(false, false, true))(seq,goalinfo, testresult, devinfo, rulearg)
    else RuleGenerator.gen_r_rule_arg_nosplit("tl if* negative right", modify_tl_itlif_fun_nodelta(false, false, true))(seq,goalinfo, testresult, devinfo, rulearg)

  /**
   * These entry points use gen_rule_left/right with tl_itlif_pred, not the `_testres` builders, so
   * the rule itself checks only that an itlif leads; the flags passed to the rule_arg choose the
   * branch.
   */
  def tl_itlif_pos_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl if* positive left", tl_itlif_pred, tl_itlif_pos_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_itlif_pos_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl if* positive right", tl_itlif_pred, tl_itlif_pos_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_itlif_neg_l_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl if* negative left", tl_itlif_pred, tl_itlif_neg_l_rule_arg)(seq, goalinfo, testresult, devinfo)
  def tl_itlif_neg_r_rule(seq:Seq, goalinfo: Goalinfo, testresult : Testresult, devinfo:Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl if* negative right", tl_itlif_pred, tl_itlif_neg_r_rule_arg)(seq, goalinfo, testresult, devinfo)
  /**
   * The positive and negative itlif rules share the generic non-step updater with the plain itlif
   * rules.
   */
  def update_tl_itlif_pos_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_tl_itlif_pos_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_tl_itlif_neg_l_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  def update_tl_itlif_neg_r_rule(tree:Tree, goalinfo:Goalinfo, restarg:Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
  
}
