/*
 * Builds the proof rules that symbolically execute a while loop, or an itlwhile loop (shown in
 * rule names as "while*"), standing as the leading statement of a temporal-logic formula, on
 * either side of a sequent. Each family has a plain rule that splits on the loop test, an unwind
 * rule that keeps only the test-true branch, and an exit rule that keeps only the test-false
 * branch. Predicates check the leading statement's shape, and test functions pass them to the
 * generic generators. The rule_arg functions choose the modify function with or without
 * definedness (delta/epsilon) premises according to GlobalOptions.tlwithdefinedness, and the
 * modify functions build the premises.
 */
package kiv.tlrule

import kiv.expr.{Blocked, Expr, LastExc, Laststep}
import kiv.expr.Exprfuns.{mkcon, mkimp, mkite, mkneg}
import kiv.expr.ExprConstrs.{mksnx, mkvarprogexpr}
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.kivstate.Devinfo
import kiv.prog.{Skip, Throw0}
import kiv.prog.ProgConstrs.{mkcomp, mkexprprog}
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rule.{Rulearg, Rulerestarg, Ruleresult, Testresult}
import kiv.rule.RuleGenerator._
import kiv.signature.GlobalSig.unit_type
import kiv.tl.Param
import kiv.tlrule.TLRuleGenerator._
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.GlobalOptions


/* *************************** */
/*  tl while                   */
/* ************************** */

object WhileRules {

  // a formula has the pred's form when the leading stm is a while loop
  // with a propositional condition without primes
  def tl_while_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    // The check runs inside orl with false as its alternative. It needs three things in this
    // order: the statement is a while, its bxp is an Expr, and that Expr passes unprimedplfmap.
    // The cast is reached only once exprp holds.
    orl({
      val stm = phi.leading_stm_tlphi()
      stm.whilep && stm.bxp.exprp && stm.bxp.asInstanceOf[Expr].unprimedplfmap()
    },
      false)

  // we require the test for the unwind rule to be implied by
  // the left-hand side of the sequent
  def tl_while_unw_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Same shape check as tl_while_pred, but a mismatch throws fail instead of yielding false. On
    // a match, the result is whatever logic_test_uniform reports for the loop condition against
    // the sequent.
    val stm = phi.leading_stm_tlphi()
    if (stm.whilep && stm.bxp.exprp && stm.bxp.asInstanceOf[Expr].unprimedplfmap())
      logic_test_uniform(stm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
    else
      throw fail
  }

  //the same for the exit rule, the only difference is that the test is negated
  def tl_while_exit_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val stm = phi.leading_stm_tlphi()
    if (stm.whilep && stm.bxp.exprp && stm.bxp.asInstanceOf[Expr].unprimedplfmap())
      // The condition is negated before the test, so exit applies only when the sequent yields the
      // test being false.
      logic_test_uniform(mkneg(stm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
    else
      throw fail
  }

  // the modify algorithm for tl_while
  def modify_tl_while_fun_nodelta[A,B] (leftp : Boolean, justposp : Boolean, justnegp : Boolean)
                           (phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult =
  {
    // Premise builder used when definedness is off. leftp picks the antecedent shape over the
    // succedent shape. justposp keeps only the test-true branch and justnegp keeps only the
    // test-false branch. With both false, both branches are produced. Callers in this object pass
    // at most one of them as true.
    val whilestm = phi.leading_stm_tlphi()
    val whileType = unit_type
    //have: \forall s. remove_leading_stm(phi) (s)
    //and: \forall t. prog (s,t) -> remove_leading_stm(phi)(t)
    val test = whilestm.bxp.asInstanceOf[Expr]

    //generate two premises: one with remove_leading_stm(phi) and test (when justnegp is not set)
    //the other with remove_leading_stm (phi) and !test (when justposp is not set)
    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(whilestm.prog, whilestm)), false)
    //remove_leading_stm(phi) and !test
    val alpha2 = orl(phi.repl_leading_stm_phi(None, false),
      mksnx(if (phi.varprogexprp) Laststep else mkimp(Laststep, phi.fma)))
    // Conjoined into every branch below: not Blocked, together with the primed equations that
    // Param.mkprimedeqs builds from phi.vl.
    val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))

    // For a varprogexpr on the left, each kept branch becomes its own premise, e.g.
    // (false,false,false) with leftp gives two premises: alpha1∧test∧nblveq and
    // alpha2∧¬test∧nblveq. On the right, the branches are merged into one premise. With no flag
    // set, that premise is ite(test, alpha1, alpha2)∧nblveq. justposp is checked first when
    // choosing the merged form.
    val prems = if (phi.varprogexprp)
      if (leftp)  {
        (if(justnegp) Nil else List(mkcon(alpha1,mkcon(test,nblveq)))) ::: (if(justposp) Nil else List(mkcon(alpha2,mkcon(mkneg(test),nblveq))))
      }
      else
        mkcon(if (justposp) mkcon(alpha1, test) else if (justnegp) mkcon(alpha2,mkneg(test))
             else mkite(test,alpha1,alpha2),
          nblveq) :: Nil
    else {
      // Formulas that are not varprogexprs carry rely/guarantee parts, which are taken from phi's
      // full rely and full guarantee.
      val extrely = phi.fullrely
      val extguar = phi.fullguar
      // The left side yields a single premise: under ¬Blocked, the primed equations and not
      // Laststep, the guarantee holds and the rely implies the chosen branch formula.
      if (leftp)
        List(mkimp(mkcon(nblveq,mkneg(Laststep)),
          mkcon(extguar,mkimp(extrely,if(justposp) mkcon(alpha1,test) else if(justnegp) mkcon(alpha2,mkneg(test)) else
            mkite(test,alpha1,alpha2)))))
      else {
        //trans required stutter premise
        (mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1)) ::
        (if(justnegp) Nil else List(mkimp(mkcon(test,mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)), alpha1))) :::
        (if(justposp) Nil else List(mkimp(mkcon(mkneg(test),mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)), alpha2)))
      }
    }
    // Every premise is wrapped as TLPremise(_, true, false), and the two extra result lists stay
    // empty.
    TlRuleResult(prems.map(TLPremise (_, true, false)), Nil, Nil)
  }

  /**
   * Same premise shapes as the nodelta version, with extra premises from test.deltaEpsilon added
   * for exceptions that evaluating the test may raise. Each epslist entry pairs an exception (used
   * in Throw0 with unit_type) with the formula under which it is raised. testdelta is conjoined
   * into the left varprogexpr branch premises.
   */
  def modify_tl_while_fun[A,B] (leftp : Boolean, justposp : Boolean, justnegp : Boolean)
                                          (phi : Expr, restseq : A, rotginfo : Goalinfo, devinfo : B) : TlRuleResult =
  {
    val whilestm = phi.leading_stm_tlphi()
    val whileType = unit_type
    //have: \forall s. remove_leading_stm(phi) (s)
    //and: \forall t. prog (s,t) -> remove_leading_stm(phi)(t)
    val test = whilestm.bxp.asInstanceOf[Expr]
    
    //generate two premises: one with remove_leading_stm(phi) and test (when justnegp is not set)
    //the other with remove_leading_stm (phi) and !test (when justposp is not set)
    val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(whilestm.prog, whilestm)), false)
    //remove_leading_stm(phi) and !test
    val alpha2 = orl(phi.repl_leading_stm_phi (None, false),
      mksnx(if (phi.varprogexprp) Laststep else mkimp(Laststep,phi.fma)))
    val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl))
    // An empty epslist adds no exception cases, and the premises then match the nodelta ones apart
    // from testdelta where it is used.
    val (testdelta,epslist) = test.deltaEpsilon

    val prem_list = if (phi.varprogexprp)
      if (leftp) {
        // One premise per exception: its condition together with phi whose leading while is
        // replaced by a bare throw of that exception. Unlike the branch premises, these are built
        // as TLPremise(_, false, false).
        val epstestprems = epslist.map (opeps =>
            TLPremise(mkcon (opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,whileType)),true)),false,false))
        // Exception premises come first, then the test-true premise, then the test-false premise.
        // The unwind/exit flags drop one of the last two.
        val newprem = if (justnegp) Nil else List(TLPremise(mk_t_f_conjunction(List(alpha1,test,testdelta,nblveq)),true,false))
        epstestprems ::: newprem ::: (if (justposp) Nil else
          List(TLPremise(mk_t_f_conjunction(List(alpha2,mkneg(test),testdelta,nblveq)),true,false)))
      }
      else {
        //first we construct the claim that we have the loop left-over, the wrong throw, and the termination without a throw.
        val deltacase = if(justnegp) mk_t_f_conjunction(List(alpha2,mkneg(test),nblveq)) else
          // In the right-side varprogexpr case the branch formula omits testdelta.
          if(justposp) mk_t_f_conjunction(List(alpha1,test,nblveq)) else
          mk_t_f_conjunction(List(mkite(test,alpha1,alpha2),nblveq))
        //now wrap that with the check for the exception we really want
        val allcases = epslist.foldRight(deltacase)((opeps,hcs) => mkite(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, whileType))), true),
          hcs))
        // The foldRight nests the exception checks outermost-first. For epslist [(e1,c1),(e2,c2)]
        // the single premise is ite(c1, phi[skip;throw e1], ite(c2, phi[skip;throw e2],
        // deltacase)), so the first entry is tested first.
        List(TLPremise(allcases, true, false))
      }
    else {
      // Rely/guarantee case. None of these premises include testdelta; exceptions enter only
      // through the epslist conditions.
      val extrely = phi.fullrely
      val extguar = phi.fullguar
      if (leftp) {
        // Same implication as in the nodelta left case, then wrapped in the same exception ite
        // chain as the right varprogexpr case, giving exactly one premise.
        val allcases = mkimp(mkcon(nblveq,mkneg(Laststep)),
          mkcon(extguar,mkimp(extrely,if(justposp) mkcon(alpha1,test) else if(justnegp) mkcon(alpha2,mkneg(test)) else
            mkite(test,alpha1,alpha2))))
        //now wrap that with the check for the exception we really want
        val finalresult = epslist.foldRight(allcases)((opeps,hcs) => mkite(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, whileType))), true),
          hcs))
        // The right side (the else branch) gives the exception premises, then the stutter premise
        // requiring extguar.fma1 under ¬Blocked, the primed equations and not Laststep, then one
        // implication per kept branch with the rely as an extra assumption.
        List(TLPremise(finalresult, true, false))
      }
      else {
        // we start with  the exceptions
        val epstestprems = epslist.map (opeps =>
          TLPremise(mkcon (opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,whileType)),true)),false,false))
        //trans required stutter premise
        val premise = TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)),extguar.fma1),true,false)
        //trans and rely premises
        epstestprems ::: premise ::
          (if(justnegp) Nil else List(TLPremise(mkimp(mkcon(test,
          mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha1),true,false))) :::
          (if(justposp) Nil else List(TLPremise(mkimp(mkcon(mkneg(test),
            mkcon(mkcon(nblveq,mkneg(Laststep)),extrely)),alpha2),true,false)))
      }
    }
    // The extra result lists are always empty.
    TlRuleResult(prem_list, Nil, Nil)
  }
  
  /**
   * The four test functions lift tl_while_pred to sequent level through the generic right/left
   * generators, with or without an explicit rule argument.
   */
  def tl_while_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right (tl_while_pred) (x0, x1, x2, x3)

  def tl_while_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left (tl_while_pred)(x0, x1, x2, x3)

  def tl_while_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right (tl_while_pred)(x0, x1, x2)

  def tl_while_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left (tl_while_pred)(x0, x1, x2)

  /**
   * (false,false,false) selects succedent shape with both branches. The same flag triple goes to
   * either modify function, so only the premise contents differ between the two settings.
   */
  def tl_while_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg ("tl while right",
      modify_tl_while_fun(false,false,false),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while right",
        modify_tl_while_fun_nodelta(false,false,false),true)(x0,x1,x2,x3,x4)
  }
    
  /**
   * leftp true selects the antecedent shapes, where branches become separate premises or
   * conjunctions.
   */
  def tl_while_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg ("tl while left",
      modify_tl_while_fun(true,false,false),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while left",
        modify_tl_while_fun_nodelta(true,false,false),true)(x0,x1,x2,x3,x4)

  /**
   * Applicability is checked with the purely structural tl_while_pred, and the work is handed to
   * the rule_arg function.
   */
  def tl_while_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right ("tl while right",tl_while_pred,tl_while_r_rule_arg) (x0, x1, x2, x3)

  def tl_while_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left ("tl while left",tl_while_pred,tl_while_l_rule_arg) (x0, x1, x2, x3)

  /**
   * All while, unwind and exit update functions delegate to generic_update_fun_with_step.
   */
  def update_tl_while_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)

  def update_tl_while_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)

  /* *************************** */
  /*  tl while unwind            */
  /* ************************** */

  def tl_while_unw_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    // Unwind tests use the _testres generators, because tl_while_unw_pred returns a Testresult
    // from a logical test rather than a Boolean.
    gen_test_arg_right_testres (tl_while_unw_pred) (x0, x1, x2, x3)

  def tl_while_unw_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left_testres (tl_while_unw_pred) (x0, x1, x2, x3)

  def tl_while_unw_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right_testres (tl_while_unw_pred) (x0, x1, x2)

  def tl_while_unw_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left_testres (tl_while_unw_pred)(x0, x1, x2)

  /**
   * justposp true keeps only the test-true branch, which unrolls the body once more. The sequent
   * test has already shown that the condition holds.
   */
  def tl_while_unw_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg("tl while unwind right",
      modify_tl_while_fun(false,true,false),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while unwind right",
        modify_tl_while_fun_nodelta(false,true,false),true)(x0,x1,x2,x3,x4)
  
  def tl_while_unw_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg("tl while unwind left",
      modify_tl_while_fun(true,true,false),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while unwind left",
        modify_tl_while_fun_nodelta(true,true,false),true)(x0,x1,x2,x3,x4)

  /**
   * Both applicability and the sequent-level test use tl_while_unw_pred, so the rule fails when
   * the condition is not derivable.
   */
  def tl_while_unw_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right_testres ("tl while unwind right",tl_while_unw_pred,tl_while_unw_r_rule_arg) (x0, x1, x2, x3)

  def tl_while_unw_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left_testres ("tl while unwind left",tl_while_unw_pred,tl_while_unw_l_rule_arg) (x0, x1, x2, x3)

  def update_tl_while_unw_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)

  def update_tl_while_unw_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)

  /* *************************** */
  /*  tl while exit              */
  /* ************************** */

  def tl_while_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    // Exit tests check the negated condition via tl_while_exit_pred.
    gen_test_arg_right_testres (tl_while_exit_pred) (x0, x1, x2, x3)

  def tl_while_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left_testres (tl_while_exit_pred) (x0, x1, x2, x3)

  def tl_while_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right_testres (tl_while_exit_pred) (x0, x1, x2)

  def tl_while_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left_testres (tl_while_exit_pred)(x0, x1, x2)

  /**
   * justnegp true keeps only the test-false branch, where the loop is removed from phi.
   */
  def tl_while_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult = {
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg ("tl while exit right",
      modify_tl_while_fun(false,false,true),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while exit right",
        modify_tl_while_fun_nodelta(false,false,true),true)(x0,x1,x2,x3,x4)
  }
    
  def tl_while_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) TLRuleGenerator.gen_tlrule_arg("tl while exit left",
      modify_tl_while_fun(true,false,true),true)(x0,x1,x2,x3,x4)
    else
      TLRuleGenerator.gen_tlrule_arg ("tl while exit left",
        modify_tl_while_fun_nodelta(true,false,true),true)(x0,x1,x2,x3,x4)

  /**
   * Same wiring as unwind, with the exit predicate and exit rule_arg.
   */
  def tl_while_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right_testres ("tl while exit right",tl_while_exit_pred,tl_while_exit_r_rule_arg) (x0, x1, x2, x3)

  def tl_while_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left_testres ("tl while exit left",tl_while_exit_pred,tl_while_exit_l_rule_arg) (x0, x1, x2, x3)

  /**
   * Same step-aware update as the other while rules.
   */
  def update_tl_while_exit_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)

  def update_tl_while_exit_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun_with_step (x0, x1, x2)


  /* *************************** */
  /*  tl itlwhile                   */
  /* ************************** */

  // a formula has the pred's form when the leading stm is a itlwhile* loop
  // with a propositional condition without primes
  def tl_itlwhile_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    // Like tl_while_pred but for itlwhilep, checking the Expr with isInstanceOf instead of exprp,
    // and also guarded by orl with false.
    orl({
      val stm = phi.leading_stm_tlphi()
      stm.itlwhilep && stm.bxp.isInstanceOf[Expr] && stm.bxp.asInstanceOf[Expr].unprimedplfmap()
    },
      false)

  // we require the test for the unwind rule to be implied by
  // the left-hand side of the sequent
  def tl_itlwhile_unw_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Throws fail on a shape mismatch. Otherwise it logically tests the condition against the
    // sequent.
    val stm = phi.leading_stm_tlphi()
    if (stm.itlwhilep && stm.bxp.exprp && stm.bxp.asInstanceOf[Expr].unprimedplfmap())
      logic_test_uniform(stm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
    else
      throw fail
  }

  //the same for the exit rule, the only difference is that the test is negated
  def tl_itlwhile_exit_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // The exit variant tests the negated condition.
    val stm = phi.leading_stm_tlphi()
    if (stm.itlwhilep && stm.bxp.exprp && stm.bxp.asInstanceOf[Expr].unprimedplfmap())
      logic_test_uniform(mkneg(stm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
    else
      throw fail
  }

  //the modify algorithm for tl_itlwhile
  def modify_tl_itlwhile_fun_nodelta (leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
    (phi, restseq, devinfo) =>
    {
      // Returns plain formulas rather than TLPremises, because the nosplit generators take a
      // function of formula, sequent and devinfo.
      val whilestm = phi.leading_stm_tlphi()
      //have: \forall s. remove_leading_stm(phi) (s)
      //and: \forall t. prog (s,t) -> remove_leading_stm(phi)(t)
      val bdy = whilestm.prog
      val test = whilestm.bxp.asInstanceOf[Expr]
      // When prog_stepsp on the body is trup, the body is used as is. Otherwise it is wrapped as
      // an expression program conjoined with not Laststep before being sequenced with the loop.
      val simpnotlast = bdy.prog_stepsp.trup
      val bdyandlast = if (simpnotlast) bdy else mkexprprog(mkcon(mkvarprogexpr(phi.vl, bdy),
                                                          mkneg(Laststep)))
      //generate two premises: one with remove_leading_stm(phi) and test (when justnegp is not set)
      //the other with remove_leading_stm (phi) and !test (when justposp is not set)
      val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(bdyandlast, whilestm)), true)
      //remove_leading_stm(phi) or !test
      val alpha2 = orl(phi.repl_leading_stm_phi (None, true),
                       if (phi.varprogexprp) Laststep else mkimp(Laststep, phi.fma))
      // Left: conjunctions, e.g. alpha1∧test and alpha2∧¬test. Right: implications test→alpha1 and
      // ¬test→alpha2. The flags drop one element in each case.
      if (leftp)
        (if(justnegp) Nil else List(mkcon(alpha1,test))) ::: (if(justposp) Nil else List(mkcon(alpha2,mkneg(test))))
      else
        ((if(justnegp) Nil else List(mkimp(test,alpha1))) :::
           (if(justposp) Nil else List(mkimp(mkneg(test),alpha2))))
    }

  /**
   * Definedness version of the itlwhile modify function. It adds one formula per epslist entry,
   * conjoins testdelta into each branch, and makes the alpha2 fallback require not LastExc(None)
   * besides Laststep.
   */
  def modify_tl_itlwhile_fun (leftp : Boolean, justposp : Boolean, justnegp : Boolean) : (Expr, Seq, Devinfo) => List[Expr] =
    (phi, restseq, devinfo) =>
    {
      val whilestm = phi.leading_stm_tlphi()
      //have: \forall s. remove_leading_stm(phi) (s)
      //and: \forall t. prog (s,t) -> remove_leading_stm(phi)(t)
      val whileType = unit_type
      val bdy = whilestm.prog
      val test = whilestm.bxp.asInstanceOf[Expr]

      // testdelta is added to both branch guards. Each epslist pair (exception, condition) yields
      // a throw case.
      val (testdelta,epslist) = test.deltaEpsilon
  
      // Same body wrapping as the nodelta version.
      val simpnotlast = bdy.prog_stepsp.trup
      val bdyandlast = if (simpnotlast) bdy else mkexprprog(mkcon(mkvarprogexpr(phi.vl, bdy),
                                                          mkneg(Laststep)))
      //generate two premises: one with remove_leading_stm(phi) and test (when justnegp is not set)
      //the other with remove_leading_stm (phi) and !test (when justposp is not set)
      val alpha1 = phi.repl_leading_stm_phi(Some(mkcomp(bdyandlast, whilestm)),true)
      //remove_leading_stm(phi) or !test
      val alpha2 = orl(phi.repl_leading_stm_phi (None, true),
                       if (phi.varprogexprp) Laststep else mkimp(mkcon(Laststep, mkneg(LastExc(None))),phi.fma))
      //one premise per exception the test may throw, then the premises for test and !test
      if (leftp)
      {
        // Left: each exception condition conjoined with phi whose leading loop is a throw. These
        // come before the branch formulas.
        epslist.map (opeps => mkcon (opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,whileType)),true))) :::
          (if(justnegp) Nil else List(mkcon(alpha1,mkcon(test,testdelta)))) :::
          (if(justposp) Nil else List(mkcon(alpha2,mkcon(mkneg(test),testdelta))))
      }
      else
        // Right: the same cases as implications, so each exception condition must lead to the
        // throwing formula, and test∧testdelta or ¬test∧testdelta must lead to the matching
        // branch.
        epslist.map (opeps => mkimp (opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1,whileType)),true))) :::
        ((if(justnegp) Nil else List(mkimp(mkcon(test,testdelta),alpha1)))
        ::: (if(justposp) Nil else List(mkimp(mkcon(mkneg(test),testdelta),alpha2))))
    }

  
  /**
   * Structural tests for itlwhile, lifting tl_itlwhile_pred.
   */
  def tl_itlwhile_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right (tl_itlwhile_pred) (x0, x1, x2, x3)

  def tl_itlwhile_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left (tl_itlwhile_pred)(x0, x1, x2, x3)

  def tl_itlwhile_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right (tl_itlwhile_pred)(x0, x1, x2)

  def tl_itlwhile_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left (tl_itlwhile_pred)(x0, x1, x2)

  /**
   * itlwhile rules go through gen_r_rule_arg_nosplit / gen_l_rule_arg_nosplit rather than
   * gen_tlrule_arg. The flags are the same (leftp, justposp, justnegp) as for while.
   */
  def tl_itlwhile_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_r_rule_arg_nosplit ("tl while* right", modify_tl_itlwhile_fun (false,false,false)) (x0, x1, x2, x3, x4)
    else gen_r_rule_arg_nosplit ("tl while* right", modify_tl_itlwhile_fun_nodelta (false,false,false)) (x0, x1, x2, x3, x4)

  /**
   * Antecedent variant with leftp true.
   */
  def tl_itlwhile_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_l_rule_arg_nosplit ("tl while* left", modify_tl_itlwhile_fun(true,false,false)) (x0, x1, x2, x3, x4)
    else gen_l_rule_arg_nosplit ("tl while* left", modify_tl_itlwhile_fun_nodelta(true,false,false)) (x0, x1, x2, x3, x4)


  /**
   * The plain itlwhile rules check only the structural predicate.
   */
  def tl_itlwhile_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right ("tl while* right",tl_itlwhile_pred,tl_itlwhile_r_rule_arg) (x0, x1, x2, x3)

  def tl_itlwhile_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left ("tl while* left",tl_itlwhile_pred,tl_itlwhile_l_rule_arg) (x0, x1, x2, x3)

  /**
   * itlwhile update functions use generic_update_fun rather than the step-aware variant.
   */
  def update_tl_itlwhile_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

  def update_tl_itlwhile_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

  /* *************************** */
  /*  tl itlwhile*  unwind            */
  /* ************************** */

  def tl_itlwhile_unw_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    // Unwind tests use tl_itlwhile_unw_pred, which requires the condition to be derivable from the
    // sequent.
    gen_test_arg_right_testres (tl_itlwhile_unw_pred) (x0, x1, x2, x3)

  def tl_itlwhile_unw_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left_testres (tl_itlwhile_unw_pred) (x0, x1, x2, x3)

  def tl_itlwhile_unw_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right_testres (tl_itlwhile_unw_pred) (x0, x1, x2)

  def tl_itlwhile_unw_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left_testres (tl_itlwhile_unw_pred)(x0, x1, x2)

  /**
   * justposp true keeps only the test-true formula.
   */
  def tl_itlwhile_unw_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_r_rule_arg_nosplit ("tl while* unwind right", modify_tl_itlwhile_fun (false,true,false)) (x0, x1, x2, x3, x4)
    else gen_r_rule_arg_nosplit ("tl while* unwind right", modify_tl_itlwhile_fun_nodelta(false,true,false)) (x0, x1, x2, x3, x4)

  def tl_itlwhile_unw_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_l_rule_arg_nosplit ("tl while* unwind left", modify_tl_itlwhile_fun(true,true,false)) (x0, x1, x2, x3, x4)
    else gen_l_rule_arg_nosplit ("tl while* unwind left",modify_tl_itlwhile_fun_nodelta(true,true,false))(x0, x1, x2, x3, x4)

  /**
   * The rule itself is built with gen_rule_right and the structural tl_itlwhile_pred, so the
   * logical check of the condition happens only in the test functions.
   */
  def tl_itlwhile_unw_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right ("tl while* unwind right",tl_itlwhile_pred,tl_itlwhile_unw_r_rule_arg) (x0, x1, x2, x3)

  def tl_itlwhile_unw_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left ("tl while* unwind left",tl_itlwhile_pred,tl_itlwhile_unw_l_rule_arg) (x0, x1, x2, x3)

  /**
   * Plain generic update, as for the other itlwhile rules.
   */
  def update_tl_itlwhile_unw_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

  def update_tl_itlwhile_unw_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

  /* *************************** */
  /*  tl itlwhile*  exit           */
  /* ************************** */

  def tl_itlwhile_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    // Exit tests check the negated condition via tl_itlwhile_exit_pred.
    gen_test_arg_right_testres (tl_itlwhile_exit_pred) (x0, x1, x2, x3)

  def tl_itlwhile_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left_testres (tl_itlwhile_exit_pred) (x0, x1, x2, x3)

  def tl_itlwhile_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right_testres (tl_itlwhile_exit_pred) (x0, x1, x2)

  def tl_itlwhile_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left_testres (tl_itlwhile_exit_pred)(x0, x1, x2)

  /**
   * justnegp true keeps only the test-false formula, where the loop is removed.
   */
  def tl_itlwhile_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_r_rule_arg_nosplit ("tl while* exit right", modify_tl_itlwhile_fun(false,false,true)) (x0, x1, x2, x3, x4)
    else gen_r_rule_arg_nosplit ("tl while* exit right", modify_tl_itlwhile_fun_nodelta(false,false,true)) (x0, x1, x2, x3, x4)

  def tl_itlwhile_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_l_rule_arg_nosplit ("tl while* exit left",modify_tl_itlwhile_fun (true,false,true)) (x0, x1, x2, x3, x4)
    else gen_l_rule_arg_nosplit ("tl while* exit left",modify_tl_itlwhile_fun_nodelta (true,false,true)) (x0, x1, x2, x3, x4)

  /**
   * As with unwind, the rule uses the structural predicate with gen_rule_right/gen_rule_left.
   */
  def tl_itlwhile_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_right ("tl while* exit right",tl_itlwhile_pred,tl_itlwhile_exit_r_rule_arg) (x0, x1, x2, x3)

  def tl_itlwhile_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    gen_rule_left ("tl while* exit left",tl_itlwhile_pred,tl_itlwhile_exit_l_rule_arg) (x0, x1, x2, x3)

  /**
   * Plain generic update, as for the other itlwhile rules.
   */
  def update_tl_itlwhile_exit_r_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

  def update_tl_itlwhile_exit_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) =
    generic_update_fun(x0, x1, x2)

}
