/*
 * Builds the sequent-calculus rules that eliminate a leading choose statement in a temporal-logic
 * formula, for both the itl choose and the nondeterministic choose. Each rule has a predicate that
 * recognises the statement, a modify function that rewrites the formula into premise formulas, and
 * thin wrappers that pass these to the generic RuleGenerator and TLRuleGenerator drivers. Every
 * modify function follows the same path: rename the choose variables apart from the goal, build a
 * branch that runs the renamed body under the choose condition, and build a branch that runs the
 * alternative program when no value satisfies the condition. GlobalOptions.tlwithdefinedness picks
 * between the variants with and without definedness (delta/epsilon) conditions.
 */
package kiv.tlrule

import kiv.expr.{Blocked, Expr, Laststep, Rgbox0, Rgdia0, Snx, Variables, Varprogexpr}
import kiv.expr.ExprConstrs.{mkall, mkalw, mkdprime, mkex, mkprime, mkrgbox, mkrgdia, mkvarprogexpr}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkneg}
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_conjunction, mk_t_f_disjunction}
import kiv.expr.FormulaPattern.Eq
import kiv.kivstate.Devinfo
import kiv.prog.{Comp, Prog, Skip, Throw0}
import kiv.prog.ProgConstrs.mkcomp
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.rule.{Rulearg, Ruleresult, Rulerestarg, Testresult}
import kiv.rule.RuleGenerator._
import kiv.signature.DefNewSig.new_xov_list
import kiv.tl.Param
import kiv.tlrule.TLRuleGenerator._
import kiv.util.{Basicfuns, GlobalOptions, Usererror}
import kiv.util.Primitive.detunion_eq

object ChooseRule {

  // - Rules -----------------------------------------------------------

  /* Choose */

  def tl_itlchoose_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    // True when the leading statement of phi is an itl choose whose condition satisfies
    // unprimedplfmap; orl with false leaves that single test unchanged.
    Basicfuns.orl(((x: Prog) => x.itlchoosep && x.simplebxp.unprimedplfmap)(phi.leading_stm_tlphi), false)

  /**
   * Rewrites phi without definedness conditions and returns its premise formulas. phi may be a
   * program formula (Varprogexpr), an rgbox or an rgdia, and the result has two entries on the
   * left and one disjunction for the Varprogexpr right case.
   */
  def modify_tl_itlchoose_fun_nodelta(leftp: Boolean)(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl

    // The fresh names must avoid every variable of phi and of the rest of the sequent, so the same
    // union serves as both patterns and forbidden set.
    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    // For example, a flexible choose variable x that already occurs in the goal gets a new name,
    // say x0. Only the flexible renamed variables are added to the vl and frozen by unch_vars.
    val new_choos_vars = new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars filter (_.flexiblep)

    // The body is wrapped with progvl before the renaming so that replace works on an expression;
    // .prog then takes the renamed program back out.
    val new_choos_prog1 = (((mkvarprogexpr(progvl, choos.prog))) replace (choos_vars, new_choos_vars, true)).prog
    val new_choos_bxp2 = choos_bxp replace (choos_vars, new_choos_vars, true)
    // the renamed flexible choose variables stay unchanged in every step
    val unch_vars = mk_conjunction(new_choos_fvars map (v => Eq(mkprime(v), mkdprime(v))))

    // The renamed flexible variables join the program's variable list, so the first branch may
    // treat them as its own locals.
    val new_vl = detunion_eq(progvl, new_choos_fvars)
    // The negated existential uses static variables, not the fresh flexible names, so the "no
    // value exists" branch quantifies over values rather than traces.
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    val notex_choos_bxp = mkneg(mkex(staticChooseVars, chooseBxpRepl))

    phi match {
      // Branch 1 runs the renamed body with the extended vl, and branch 2 runs prog2 with the
      // original vl. repl_leading_stm_nostep swaps only the leading statement and adds no step.
      case Varprogexpr(vl, prog) =>
        val new_varprogexpr1 = mkvarprogexpr(new_vl,
          prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))

        // On the left the two cases become separate formulas: either the condition holds for the
        // renamed variables, which then never change, or no value satisfies the condition.
        if (leftp) mkcon(new_varprogexpr1, mkcon(new_choos_bxp2, mkalw(unch_vars))) ::
          mkcon(new_varprogexpr2, notex_choos_bxp) ::
          Nil
        else
          // On the right both cases go into one disjunction. The first is existentially closed
          // over the renamed variables, so the prover may pick their values.
          mkdis(mkex(new_choos_vars,
            mkcon(new_varprogexpr1, mkcon(new_choos_bxp2, mkalw(unch_vars)))),
            mkcon(new_varprogexpr2, notex_choos_bxp)) ::
          Nil
      // For rgbox the frozen-variable equations are conjoined into the rely, and guarantee,
      // invariant, postcondition and exceptions pass through unchanged.
      case Rgbox0(vl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
          prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgbox2 = mkrgbox(vl, rely, guar, inv,
          prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        // On the left the renamed variables are universally quantified in front of the
        // implication. On the right they stay free in the implication.
        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp2, new_rgbox1)) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
        else mkimp(new_choos_bxp2, new_rgbox1) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
      case Rgdia0(vl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar,
          inv, run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = mkrgdia(vl, rely, guar, inv,
          run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp2, new_rgdia1)) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
        else mkimp(new_choos_bxp2, new_rgdia1) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
      // Only the three formula shapes above are accepted; any other shape is reported as a user
      // error.
      case _ => throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
    }
  }

  /**
   * This is the definedness variant of the itl choose rewrite. It adds delta conditions to the
   * normal branches and one extra case for each epsilon condition, in which the choose is replaced
   * by a throw of the matching exception.
   */
  def modify_tl_itlchoose_fun(leftp: Boolean)(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
    val choos = phi.leading_stm_tlphi

    val chooseType = choos.typ
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl

    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars filter (_.flexiblep)

    val new_choos_prog1 = (((mkvarprogexpr(progvl, choos.prog))) replace (choos_vars, new_choos_vars, true)).prog
    val new_choos_bxp = choos_bxp replace (choos_vars, new_choos_vars, true)

    // deltaEpsilon returns the overall definedness condition and a list of (exception, condition)
    // pairs. In those pairs, _1 feeds Throw0 and _2 guards the throwing case.
    val (fulldelta, epslist) = choos_bxp.deltaEpsilon
    // The delta of the renamed condition guards the renamed branch, while the original delta
    // guards the prog2 branch, which still uses the original variables.
    val new_fulldelta = new_choos_bxp.deltaEpsilon._1

    val unch_vars = mk_conjunction(new_choos_fvars map (v => Eq(mkprime(v), mkdprime(v))))

    val new_vl = detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    val notex_choos_bxp = mkneg(mkex(staticChooseVars, chooseBxpRepl))
    phi match {
      case Varprogexpr(vl, prog) =>
        // one case per epsilon condition: the choose throws the corresponding exception
        val eps_elems = epslist map (opeps => mkcon(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)))

        val new_varprogexpr1 = mkvarprogexpr(new_vl,
          prog.repl_leading_stm_nostep(Some(new_choos_prog1)))
        val new_varprogexpr2 = mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(choos.prog2)))
        // mk_t_f_conjunction builds each branch from the program formula, the condition, its delta
        // and the frozen-variable equations. The epsilon cases are appended as further left
        // formulas.
        if (leftp) mk_t_f_conjunction(new_varprogexpr1 ::
          new_choos_bxp :: new_fulldelta :: mkalw(unch_vars) :: Nil) ::
          mk_t_f_conjunction(new_varprogexpr2 :: notex_choos_bxp :: fulldelta :: Nil) :: eps_elems
        else {
          // On the right every delta branch and epsilon case ends up in one disjunction, so the
          // result always has exactly one element.
          val delta_elems = mkex(new_choos_vars, mk_t_f_conjunction(new_varprogexpr1 ::
            new_choos_bxp :: new_fulldelta :: mkalw(unch_vars) :: Nil)) ::
            mk_t_f_conjunction(new_varprogexpr2 :: notex_choos_bxp :: fulldelta :: Nil) :: Nil
          mk_t_f_disjunction(delta_elems ::: eps_elems) :: Nil
        }
      case Rgbox0(vl, rely, guar, inv, prog, psi, excs) =>
        // In rgbox and rgdia each epsilon case becomes an implication from its condition to phi
        // with a leading throw, instead of a conjunction.
        val eps_prems = epslist map (opeps => mkimp(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)))

          val new_rgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
            prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
          val new_rgbox2 = mkrgbox(vl, rely, guar, inv,
            prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)

          // Each normal branch is guarded by its delta. Only the left variant quantifies the
          // renamed variables, matching the nodelta rgbox case.
          val delta_prems = if (leftp) List(
            mkimp(new_fulldelta, mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgbox1))),
            mkimp(fulldelta, mkimp(notex_choos_bxp, new_rgbox2))
          )
          else List(
            mkimp(new_fulldelta, mkimp(new_choos_bxp, new_rgbox1)),
            mkimp(fulldelta, mkimp(notex_choos_bxp, new_rgbox2))
          )
          // The epsilon premises come first, followed by the two delta premises; callers that rely
          // on premise positions depend on this order.
          eps_prems ::: delta_prems
      case Rgdia0(vl, rely, guar, inv, run, prog, psi, excs) =>
        val eps_prems = epslist map (opeps => mkimp(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)))

        val new_rgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar,
          inv, run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
        val new_rgdia2 = mkrgdia(vl, rely, guar, inv,
          run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)

        val delta_prems = if (leftp) List(
          mkimp(new_fulldelta, mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgdia1))),
          mkimp(fulldelta, mkimp(notex_choos_bxp, new_rgdia2))
        )
        else List(
          mkimp(new_fulldelta, mkimp(new_choos_bxp, new_rgdia1)),
          mkimp(fulldelta, mkimp(notex_choos_bxp, new_rgdia2))
        )
        eps_prems ::: delta_prems
      case _ => throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
    }
  }

  /**
   * The test functions check the predicate against the succedent or antecedent, optionally at the
   * position given by the rule argument.
   */
  def tl_itlchoose_r_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_itlchoose_pred _)(x0,x1,x2,x3)

  def tl_itlchoose_l_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_itlchoose_pred _)(x0,x1,x2,x3)

  def tl_itlchoose_r_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    gen_test_right(tl_itlchoose_pred _)(x0,x1,x2)

  def tl_itlchoose_l_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    gen_test_left(tl_itlchoose_pred _)(x0,x1,x2)

  /**
   * Both branches use the nosplit right driver and differ only in whether definedness conditions
   * are generated.
   */
  def tl_itlchoose_r_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_r_rule_arg_nosplit("tl choose* right", modify_tl_itlchoose_fun(false))(x0,x1,x2,x3,x4)
    else
      gen_r_rule_arg_nosplit("tl choose* right", modify_tl_itlchoose_fun_nodelta(false))(x0,x1,x2,x3,x4)

  def tl_itlchoose_l_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_l_rule_arg_nosplit("tl choose* left", modify_tl_itlchoose_fun(true))(x0,x1,x2,x3,x4)
    else
      gen_l_rule_arg_nosplit("tl choose* left", modify_tl_itlchoose_fun_nodelta(true))(x0,x1,x2,x3,x4)

  /**
   * These entry points scan the right or left side for a formula that satisfies the predicate and
   * delegate to the matching rule_arg function.
   */
  def tl_itlchoose_r_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl choose* right", tl_itlchoose_pred _,tl_itlchoose_r_rule_arg _)(x0,x1,x2,x3)

  def tl_itlchoose_l_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl choose* left", tl_itlchoose_pred _,tl_itlchoose_l_rule_arg _)(x0,x1,x2,x3)

  /**
   * The itl choose rules use the nosplit drivers, and these pair with the plain update function
   * rather than the with-step one.
   */
  def update_tl_itlchoose_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  def update_tl_itlchoose_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun(x0,x1,x2)

  /* Choose nondeterministic */

  def tl_choose_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    // This is the same test as for itl choose, but it recognises a nondeterministic choose via
    // choosep.
    Basicfuns.orl(((x: Prog) => x.choosep && x.simplebxp.unprimedplfmap)(phi.leading_stm_tlphi), false)

  /**
   * This works like the itl nodelta rewrite, but each branch starts with a Skip, so taking the
   * choice costs one step. Every formula is wrapped as a TLPremise with flags (true, false).
   */
  def modify_tl_choose_fun_nodelta(leftp: Boolean)(phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl

    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars filter (_.flexiblep)

    // Comp(Skip, …) puts an explicit step before the chosen program in both branches; this is the
    // only structural difference from the itl version.
    val skipchoosprog2 = Comp(Skip, choos.prog2)
    val new_skipchoos_prog1 = Comp(Skip, (((mkvarprogexpr(progvl, choos.prog))) replace (
      choos_vars, new_choos_vars, true)).prog)
    val new_choos_bxp = choos_bxp replace (choos_vars, new_choos_vars, true)
    val unch_vars = mk_conjunction(new_choos_fvars map (v => Eq(mkprime(v), mkdprime(v))))

    val new_vl = detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    val notex_choos_bxp = mkneg(mkex(staticChooseVars, chooseBxpRepl))

    val list = phi match {
      case Varprogexpr(vl, prog) =>
        val new_varprogexpr1 = mkvarprogexpr(new_vl,
          prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))

        if (leftp) mkcon(new_varprogexpr1, mkcon(new_choos_bxp, mkalw(unch_vars))) ::
          mkcon(new_varprogexpr2, notex_choos_bxp) ::
          Nil
        else
          mkdis(mkex(new_choos_vars,
            mkcon(new_varprogexpr1, mkcon(new_choos_bxp, mkalw(unch_vars)))),
            mkcon(new_varprogexpr2, notex_choos_bxp)) ::
          Nil
      case Rgbox0(vl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
          prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = mkrgbox(vl, rely, guar, inv,
          prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)

        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgbox1)) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
        else mkimp(new_choos_bxp, new_rgbox1) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
      case Rgdia0(vl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar,
          inv, run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = mkrgdia(vl, rely, guar, inv,
          run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)

        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgdia1)) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
        else mkimp(new_choos_bxp, new_rgdia1) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
      case _ => throw Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
    // Every premise gets the same flags here. The definedness variant gives the epsilon premises
    // (false, false) instead.
    TlRuleResult(list map (x => TLPremise(x, true, false)), Nil, Nil)
  }

  /**
   * This is the definedness variant for the nondeterministic choose, and it returns a TlRuleResult
   * directly. On the right of rgbox and rgdia it unfolds the Skip step explicitly through Snx
   * instead of keeping a Skip prefix.
   */
  def modify_tl_choose_fun(leftp: Boolean)(phi : Expr, restseq : Seq, rotginfo : Goalinfo, devinfo : Devinfo) : TlRuleResult = {
    val choos = phi.leading_stm_tlphi

    val chooseType = choos.typ
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl

    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars filter (_.flexiblep)

    val skipchoosprog2 = Comp(Skip, choos.prog2)
    val new_skipchoos_prog1 = Comp(Skip, (((mkvarprogexpr(progvl, choos.prog))) replace (
      choos_vars, new_choos_vars, true)).prog)
    val new_choos_bxp = choos_bxp replace (choos_vars, new_choos_vars, true)

    val (fulldelta, epslist) = choos_bxp.deltaEpsilon
    val new_fulldelta = new_choos_bxp.deltaEpsilon._1

    val unch_vars = mk_conjunction(new_choos_fvars map (v => Eq(mkprime(v), mkdprime(v))))

    val new_vl = detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    val notex_choos_bxp = mkneg(mkex(staticChooseVars, chooseBxpRepl))

    val list = phi match {
      case Varprogexpr(vl, prog) =>
        // In the Varprogexpr case the throw is also preceded by Skip, so an exception caused by an
        // undefined condition occurs after the same step as a normal choice.
        val eps_elems = epslist map (opeps => mkcon(opeps._2,
          phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, chooseType))), true)))

        val new_varprogexpr1 = mkvarprogexpr(new_vl,
          prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))
        // On the left each delta branch and each epsilon case becomes its own premise with flags
        // (true, false).
        if (leftp) (mk_t_f_conjunction(new_varprogexpr1 ::
          new_choos_bxp :: new_fulldelta :: mkalw(unch_vars) :: Nil) ::
          mk_t_f_conjunction(new_varprogexpr2 :: notex_choos_bxp :: fulldelta :: Nil) :: eps_elems) map (x => TLPremise(x, true, false))
        else {
          val delta_elems = mkex(new_choos_vars, mk_t_f_conjunction(new_varprogexpr1 ::
            new_choos_bxp :: new_fulldelta :: mkalw(unch_vars) :: Nil)) ::
            mk_t_f_conjunction(new_varprogexpr2 :: notex_choos_bxp :: fulldelta :: Nil) :: Nil
          // On the right all cases form one disjunction, giving exactly one premise.
          List(TLPremise(mk_t_f_disjunction(delta_elems ::: eps_elems), true, false))
        }
      case Rgbox0(vl, rely, guar, inv, prog, psi, excs) =>
        // the epsilon premises are generated without a step
        val eps_prems = epslist map (opeps => TLPremise(mkimp(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)), false, false))

        // On the left, rgbox keeps the Skip-prefixed programs, guards them with the deltas and
        // universally quantifies the renamed variables.
        val delta_prems =
          if (leftp) {
            val new_skiprgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
              prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
            val new_skiprgbox2 = mkrgbox(vl, rely, guar, inv,
              prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
            List(
              mkimp(new_fulldelta, mkall(new_choos_vars, mkimp(new_choos_bxp, new_skiprgbox1))),
              mkimp(fulldelta, mkimp(notex_choos_bxp, new_skiprgbox2))
            )
          } else {
            // On the right the bodies are used without Skip, because the step is stated explicitly
            // below and the remaining rgbox is placed under Snx.
            val new_choos_prog1 = (((mkvarprogexpr(progvl, choos.prog))) replace (choos_vars, new_choos_vars, true)).prog
            val new_rgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
              prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
            val new_rgbox2 = mkrgbox(vl, rely, guar, inv,
              prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
            // Rely and guarantee come from the built rgbox formulas. Only the guarantee of branch
            // 1 is taken, and it is used for both branches.
            val extrely1 = new_rgbox1.fullrely
            val extguar = new_rgbox1.fullguar
            val extrely2 = new_rgbox2.fullrely
            // nblveq describes a step that is neither the last nor blocked and satisfies
            // Param.mkprimedeqs on the branch's vl. Branch 1 uses the extended vl, and branch 2
            // uses the original one.
            val nblveq1 = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(new_vl)))
            val nblveq2 = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(vl)))
            // A skip step is admitted when it is such a step and also satisfies the full guarantee
            // and the full rely of its branch.
            val skipphi1 = mkcon(nblveq1, mkcon(extguar, extrely1))
            val skipphi2 = mkcon(nblveq2, mkcon(extguar, extrely2))

            // This produces three premises: a non-blocked step must satisfy guar, the condition
            // plus a step leads to Snx of branch 1, and no witness plus a step leads to Snx of
            // branch 2.
            mkimp(fulldelta, mkimp(nblveq2, guar)) ::
              mkimp(new_fulldelta, mkimp(mkcon(new_choos_bxp, skipphi1), Snx(new_rgbox1))) ::
              mkimp(fulldelta, mkimp(mkcon(notex_choos_bxp, skipphi2), Snx(new_rgbox2))) ::
              Nil
          }
        // The epsilon premises keep (false, false), marking them as generated without a step, and
        // the delta premises get (true, false).
        eps_prems ::: (delta_prems map (x => TLPremise(x, true, false)))
      case Rgdia0(vl, rely, guar, inv, run, prog, psi, excs) =>
        val eps_prems = epslist map (opeps => TLPremise(mkimp(opeps._2,
          phi.repl_leading_stm_phi(Some(Throw0(opeps._1, chooseType)), true)), false, false))

        val delta_prems =
          if (leftp) {
            val new_skiprgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv,
              run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
            val new_skiprgdia2 = mkrgdia(vl, rely, guar, inv,
              run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)
            List(
              mkimp(new_fulldelta, mkall(new_choos_vars, mkimp(new_choos_bxp, new_skiprgdia1))),
              mkimp(fulldelta, mkimp(notex_choos_bxp, new_skiprgdia2))
            )
          } else {
            val new_choos_prog1 = (((mkvarprogexpr(progvl, choos.prog))) replace (choos_vars, new_choos_vars, true)).prog
            val new_rgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv,
              run, prog.repl_leading_stm_nostep(Some(new_choos_prog1)), psi, excs)
            val new_rgdia2 = mkrgdia(vl, rely, guar, inv,
              run, prog.repl_leading_stm_nostep(Some(choos.prog2)), psi, excs)
            val extrely1 = new_rgdia1.fullrely
            val extguar = new_rgdia1.fullguar
            val extrely2 = new_rgdia2.fullrely
            val nblveq1 = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(new_vl)))
            val nblveq2 = mkcon(mkneg(Laststep), mkcon(mkneg(Blocked), Param.mkprimedeqs(vl)))
            val skipphi1 = mkcon(nblveq1, mkcon(extguar, extrely1))
            val skipphi2 = mkcon(nblveq2, mkcon(extguar, extrely2))

            mkimp(fulldelta, mkimp(nblveq2, guar)) ::
              mkimp(new_fulldelta, mkimp(mkcon(new_choos_bxp, skipphi1), Snx(new_rgdia1))) ::
              mkimp(fulldelta, mkimp(mkcon(notex_choos_bxp, skipphi2), Snx(new_rgdia2))) ::
              Nil
          }

        eps_prems ::: (delta_prems map (x => TLPremise(x, true, false)))
      case _ => throw Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
    // No further parts of the result are filled in; only the premise list is set.
    TlRuleResult(list, Nil, Nil)
  }
  // choose rule without definedness, used for the right rule when tlwithdefinedness is off
  def modify_tl_choose_fun_old(leftp: Boolean)(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val choos = phi.leading_stm_tlphi
    val choos_vars = choos.choosevl
    val choos_bxp = choos.simplebxp
    val progvl = phi.vl

    val pats = detunion_eq(phi.vars, restseq.vars)
    val forbs = pats
    val new_choos_vars = new_xov_list(choos_vars, pats, forbs, true)
    val new_choos_fvars = new_choos_vars filter (_.flexiblep)

    // As in the nodelta variant, the Skip prefixes make the choice take a step, but this version
    // returns plain formulas for the nosplit right driver.
    val skipchoosprog2 = Comp(Skip, choos.prog2)
    val new_skipchoos_prog1 = Comp(Skip, (((mkvarprogexpr(progvl, choos.prog))) replace (
      choos_vars, new_choos_vars, true)).prog)
    val new_choos_bxp = choos_bxp replace (choos_vars, new_choos_vars, true)
    val unch_vars = mk_conjunction(new_choos_fvars map (v => Eq(mkprime(v), mkdprime(v))))

    val new_vl = detunion_eq(progvl, new_choos_fvars)
    val staticChooseVars = Variables.get_new_static_vars_if_needed(choos_vars, choos_vars, forbs, devinfo)
    val chooseBxpRepl = choos_bxp.repl(choos_vars, staticChooseVars, true)
    val notex_choos_bxp = mkneg(mkex(staticChooseVars, chooseBxpRepl))

    phi match {
      case Varprogexpr(vl, prog) =>
        val new_varprogexpr1 = mkvarprogexpr(new_vl,
          prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)))
        val new_varprogexpr2 = mkvarprogexpr(vl, prog.repl_leading_stm_nostep(Some(skipchoosprog2)))

        if (leftp) mkcon(new_varprogexpr1, mkcon(new_choos_bxp, mkalw(unch_vars))) ::
          mkcon(new_varprogexpr2, notex_choos_bxp) ::
          Nil
        else
          mkdis(mkex(new_choos_vars,
            mkcon(new_varprogexpr1, mkcon(new_choos_bxp, mkalw(unch_vars)))),
            mkcon(new_varprogexpr2, notex_choos_bxp)) ::
          Nil
      case Rgbox0(vl, rely, guar, inv, prog, psi, excs) =>
        val new_rgbox1 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
          prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgbox2 = mkrgbox(vl, rely, guar, inv,
          prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)

        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgbox1)) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
        else mkimp(new_choos_bxp, new_rgbox1) ::
          mkimp(notex_choos_bxp, new_rgbox2) ::
          Nil
      case Rgdia0(vl, rely, guar, inv, run, prog, psi, excs) =>
        val new_rgdia1 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar,
          inv, run, prog.repl_leading_stm_nostep(Some(new_skipchoos_prog1)), psi, excs)
        val new_rgdia2 = mkrgdia(vl, rely, guar, inv,
          run, prog.repl_leading_stm_nostep(Some(skipchoosprog2)), psi, excs)

        if (leftp) mkall(new_choos_vars, mkimp(new_choos_bxp, new_rgdia1)) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
        else mkimp(new_choos_bxp, new_rgdia1) ::
          mkimp(notex_choos_bxp, new_rgdia2) ::
          Nil
      case _ => throw Usererror(List("unexpected formula in modify_tl_choose_fun"))
    }
  }

  def tl_choose_r_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_right(tl_choose_pred _)(x0,x1,x2,x3)

  def tl_choose_l_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) : Testresult =
    gen_test_arg_left(tl_choose_pred _)(x0,x1,x2,x3)

  def tl_choose_r_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    gen_test_right(tl_choose_pred _)(x0,x1,x2)

  def tl_choose_l_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) : Testresult =
    gen_test_left(tl_choose_pred _)(x0,x1,x2)

  /**
   * With definedness the right rule goes through gen_tlrule_arg and TLPremise results; without it
   * the right rule falls back to the old formula-list version through the nosplit driver.
   */
  def tl_choose_r_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness) {
      gen_tlrule_arg("tl choose right", modify_tl_choose_fun(false), true)(x0, x1, x2, x3, x4)
    } else
      gen_r_rule_arg_nosplit("tl choose right", modify_tl_choose_fun_old(false))(x0,x1,x2,x3,x4)

  /**
   * The left rule always uses gen_tlrule_arg, so both left variants must return a TlRuleResult.
   */
  def tl_choose_l_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) : Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      gen_tlrule_arg("tl choose left", modify_tl_choose_fun(true), true)(x0,x1,x2,x3,x4)
    else
      gen_tlrule_arg("tl choose left", modify_tl_choose_fun_nodelta(true), true)(x0,x1,x2,x3,x4)

  def tl_choose_r_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    gen_rule_right("tl choose right", tl_choose_pred _,tl_choose_r_rule_arg _)(x0,x1,x2,x3)

  def tl_choose_l_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) : Ruleresult =
    gen_rule_left("tl choose left", tl_choose_pred _,tl_choose_l_rule_arg _)(x0,x1,x2,x3)

  /**
   * The choice follows the right rule_arg: the gen_tlrule_arg path uses the with-step update, and
   * the nosplit path uses the plain update. Changing one without the other breaks this pairing.
   */
  def update_tl_choose_r_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    if (GlobalOptions.tlwithdefinedness)
      generic_update_fun_with_step(x0,x1,x2)
    else
      generic_update_fun(x0,x1,x2)

  /**
   * The left rule always goes through gen_tlrule_arg, so its update always uses the with-step
   * function.
   */
  def update_tl_choose_l_rule(x0 : Tree,x1 : Goalinfo,x2 : Rulerestarg) : List[Goalinfo] =
    generic_update_fun_with_step(x0,x1,x2)

}
