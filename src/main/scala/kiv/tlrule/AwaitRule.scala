/*
 * Provides left and right sequent rules that unfold a temporal-logic formula whose leading
 * statement is an await. A modify function turns the selected formula into a list of case
 * formulas: the blocked case and the unblocked case come last, and any formulas before them are
 * side conditions. gen_await_rule_arg puts the two last cases in place of the formula and turns
 * each side condition into its own predicate-logic premise. It then runs the step calculation on
 * the side conditions and, when a step is required, on the blocked premise.
 * GlobalOptions.tlwithdefinedness decides whether the variant with definedness and exception cases
 * is used.
 */
package kiv.tlrule

import kiv.rule._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.tl._
import kiv.prog._
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.kivstate.Devinfo
import kiv.util.Primitive._
import kiv.util.Basicfuns._
import kiv.prog.ProgConstrs.mkcomp
import kiv.signature.GlobalSig._
import kiv.util.GlobalOptions

object AwaitRule {

  /**
   * Holds when the leading statement of phi is an await; orl supplies false as the fallback value.
   */
  def tl_await_pred(phi : Expr, devinfo : Devinfo) : Boolean = {
       orl(phi.leading_stm_tlphi.awaitp, false)
  }

  /*
  special version without definedness (delta) conditions.
   */
  def modify_tl_await_fun_nodelta(leftp : Boolean) : (Expr, Seq, Devinfo) => (List[Expr], Boolean) =
    (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val awaitstm = phi.leading_stm_tlphi
    // phiok is phi as it stands in the blocked case; stepp tells whether that case must go on
    // after a step, which is then wrapped in mksnx.
    val (phiok, stepp) = phi.repl_leading_blawait_phi
    val test = awaitstm.simplebxp
    val alpha1 = orl(phi.repl_leading_stm_phi(None, true), mkcon(Laststep,  phi.fma))
    // The blocked step: the test is false, this is not the last step, the program is Blocked, and
    // the primed equations over phi.vl hold.
    val blstep = mkcon(mkneg(test), mkcon(mkneg(Laststep), mkcon(Blocked, Param.mkprimedeqs(phi.vl))))
    // The left side yields conjunctions as cases; the right side yields the same cases as
    // implications.
    val colon1 = if (leftp) {
       List(if (stepp) mkcon(blstep, mksnx(phiok))
       else mkcon(mkneg(test), phiok),
         mkcon(test, alpha1))
     }
    else
    if (phi.varprogexprp) List(if (stepp) mkimp(blstep, mksnx(phiok))
         else mkimp(mkneg(test), phiok),
         mkimp(test, alpha1))
    else {
      // Here the blocked step must also establish the guarantee, and the rely is assumed before
      // the next state.
      val extrely = phi.fullrely
      val extguar = phi.fullguar
      List(mkimp(blstep, extguar.fma1),
        if (stepp) mkimp(mkcon(blstep, extrely), mksnx(phiok))
        else mkimp(mkneg(test), phiok),
        mkimp(test, alpha1))
    }
    (colon1, stepp)
  }

  def modify_tl_await_fun(leftp : Boolean) : (Expr, Seq, Devinfo) => (List[Expr], Boolean) =
    (phi : Expr, restseq : Seq, devinfo : Devinfo) => {
    val awaitstm = phi.leading_stm_tlphi
    val awaitType = unit_type
    val (phiok, stepp) = phi.repl_leading_blawait_phi

    val test = awaitstm.simplebxp
    val alpha1 = orl(phi.repl_leading_stm_phi(None, true), mkcon(Laststep,  phi.fma))
    // testdelta is the definedness condition of the test; each epslist entry pairs an exception
    // with the condition under which the test raises it.
    val (testdelta, epslist) = test.deltaEpsilon

    // Unlike the nodelta variant, a blocked step also requires the test to be defined.
    val blstep = mk_t_f_conjunction(List(testdelta, mkneg(test), mkneg(Laststep), Blocked, Param.mkprimedeqs(phi.vl)))

    // for each exception that the test may raise, the await is replaced by skip; throw
    val colon1 =
      if (leftp) {
       epslist.map(opeps => mk_t_f_con(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, awaitType))), true))) :::
       List(if (stepp) mkcon(blstep, mksnx(phiok))
       else mk_t_f_con(testdelta, mkcon(mkneg(test), phiok)),
         mk_t_f_con(testdelta, mkcon(test, alpha1)))
     }
    else
    if (phi.varprogexprp) epslist.map(opeps => mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, awaitType))), true))) :::
    List(if (stepp) mkimp(blstep, mksnx(phiok))
         else mkimp(mk_t_f_con(testdelta, mkneg(test)), phiok),
         mkimp(mk_t_f_con(testdelta, test), alpha1))
    else {
      val extrely = phi.fullrely
      val extguar = phi.fullguar
      epslist.map(opeps => mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, awaitType))), true))) :::
      List(mkimp(blstep, extguar.fma1),
        if (stepp) mkimp(mkcon(blstep, extrely), mksnx(phiok))
        else mkimp(mk_t_f_con(testdelta, mkneg(test)), phiok),
        mkimp(mk_t_f_con(testdelta, test), alpha1))
    }
    (colon1, stepp)
  }

  /**
   * Builds the rule body from a modify function; the rule name is used for the tree text and the
   * Ruleresult.
   */
  def gen_await_rule_arg(rulename : String,
                         modifyfun : (Expr, Seq, Devinfo) => (List[Expr], Boolean)) =
    (seq : Seq, goalinfo : Goalinfo,  testres : Testresult, devinfo : Devinfo, arg : Rulearg) =>  {
      val fpos = arg.thefmapos
      val phi = seq.select_fpos(fpos)
      // Every modify function returns at least two formulas, so init.last and last below exist;
      // e.g. right side, nodelta, not varprogexprp gives three: guarantee side condition, blocked,
      // unblocked.
      val (newphis, stepp) = modifyfun(phi, seq, devinfo)
      // the last two formulas are the blocked and the unblocked case, all others are predicate logic premises
      val newplphis = newphis.init.init

      val blockedprem = seq.repl(fpos, newphis.init.last)
      val unblockedprem = seq.repl(fpos, newphis.last)
      val rotgoalinfo = goalinfo.rotate_info(List(fpos))
      val stepinfo0 = TLToplevel.tl_calculate_step_update(rotgoalinfo)
      val allantfis0 = seq.ant.zip(goalinfo.antfmainfos)
      // When goalinfo.indhypp holds, the last antecedent formula and its info are left out.
      val allantfis = if (goalinfo.indhypp) allantfis0.init else allantfis0
      val allsucfis = seq.suc.zip(goalinfo.sucfmainfos)
      // Only predicate-logic formulas of the sequent are kept as context for the side-condition
      // premises.
      val plantfis = allantfis.filter(_._1.plfmap)
      val plsucfis = allsucfis.filter(_._1.plfmap)
      val plantseq = fsts(plantfis)
      val plsucseq = fsts(plsucfis)
      val antfis = snds(plantfis)
      val sucfis = snds(plsucfis)
      val stepinfo = stepinfo0.setAntfmainfos(antfis).setSucfmainfos(sucfis).setIndhypinfos(Nil)
      // Each side condition goes into the antecedent or succedent, on the same side as fpos, with
      // the matching new formula info.
      val plprems_plginfos = newplphis.map(newphi =>
        if (fpos.theloc.leftlocp) (mkseq(newphi::plantseq, plsucseq), stepinfo.add_new_ant_finfo)
        else (mkseq(plantseq, newphi::plsucseq), stepinfo.add_new_suc_finfo))
      val plprems = fsts(plprems_plginfos)      
      val plginfos = snds(plprems_plginfos)
      val seqvars = seq.vars
      val seqallvars = seq.allvars
      val (stepplprems, stepplginfos) =
        // With no side conditions the step calculation is skipped and no premises are added.
        if (plprems.isEmpty) (Nil, Nil) else {
          val st0 = Tlstate(plprems, 0, false, Nil, Emptyarg, Nil, plginfos, seqvars, seqallvars, devinfo)
          val st0res = TLToplevel.tl_calculate_step_fun(st0)        
          (st0res.st_obj, st0res.st_infos)
        }
      val (steptlprems, steptlginfos) =
        // Only a stepping blocked case passes through tl_calculate_step_fun, starting from
        // stepinfo0; otherwise it keeps the rotated goal info.
        if (stepp) {
          val st = Tlstate(List(blockedprem), 0, false, Nil, Emptyarg, Nil,  List(stepinfo0), seqvars, seqallvars, devinfo)
          val stres = TLToplevel.tl_calculate_step_fun(st)
          (stres.st_obj, stres.st_infos)
        }
        else (List(blockedprem), List(rotgoalinfo))       
      // Premise order is side conditions, then blocked, then unblocked; allginfos lists the infos
      // in the same order.
      val allprems = stepplprems ::: steptlprems ::: List(unblockedprem)
      val allginfos = stepplginfos ::: steptlginfos ::: List(rotgoalinfo)
      val tree = mkvtree(seq, allprems, Text(rulename))
      Ruleresult(rulename, tree, Refineredtype, arg, Newinfosrestarg(allginfos), testres)
  }

  def tl_await_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
      RuleGenerator.gen_test_arg_right(tl_await_pred _)(seq, goalinfo, devinfo, arg)
  def tl_await_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
      RuleGenerator.gen_test_arg_left(tl_await_pred _)(seq, goalinfo, devinfo, arg)

  def tl_await_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
      RuleGenerator.gen_test_right(tl_await_pred _)(seq, goalinfo, devinfo)
  def tl_await_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
      RuleGenerator.gen_test_left(tl_await_pred _)(seq, goalinfo, devinfo)

  def tl_await_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    // Chooses the definedness-aware modify function or the nodelta one; both take the right-side
    // form (leftp false).
    if (GlobalOptions.tlwithdefinedness)
      gen_await_rule_arg("tl await right", modify_tl_await_fun(false))(seq, goalinfo, testres, devinfo, arg)
    else gen_await_rule_arg("tl await right", modify_tl_await_fun_nodelta(false))(seq, goalinfo, testres, devinfo, arg)
  def tl_await_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) gen_await_rule_arg("tl await left", modify_tl_await_fun(true))(seq, goalinfo, testres, devinfo, arg)
    else gen_await_rule_arg("tl await left", modify_tl_await_fun_nodelta(true))(seq, goalinfo, testres, devinfo, arg)

  def tl_await_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    // The generic wrappers pick the formula position with tl_await_pred and then call the matching
    // _rule_arg function.
    RuleGenerator.gen_rule_right("tl await right", tl_await_pred _, tl_await_r_rule_arg _)(seq, goalinfo, testres, devinfo)
  def tl_await_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl await left", tl_await_pred _, tl_await_l_rule_arg _)(seq, goalinfo, testres, devinfo)

  def update_tl_await_r_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    // Both sides share the same step-aware goal info update.
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)
  def update_tl_await_l_rule(tree : Tree, goalinfo : Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)

}
