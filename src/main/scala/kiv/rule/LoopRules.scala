/*
 * Builds proof steps for a box or diamond formula whose leading statement is a counting loop, in
 * three families: a case split on the count being zero, unwinding one iteration, and dropping the
 * loop. leading_loop is the shared recogniser, and each helper reads the loop again from the
 * formula. exited and unwound produce the new formula; single_rule_arg turns either into a
 * one-premise step, and split_rule_arg builds the two-premise case split. zero_pred and
 * nonzero_pred ask the simplifier about t = 0 and its negation and feed the *_testres generators
 * and the unwind decision.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.{mkeq, mkneg}
import kiv.kivstate.Devinfo
import kiv.prog.ProgConstrs
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * The rules for a leading counting loop (loop a times t; rest) of a box or diamond formula:
 *  - loop unwind left / right: when the simplifier shows t > 0 (strong test), or otherwise with a
 *    case split on t = 0: the loop becomes a; loop a times t -1;
 *  - loop exit left / right: when the simplifier shows t = 0 the loop is dropped;
 *  - loop left / right: case split: t = 0 with the loop dropped, and t /= 0 with one iteration
 *    unwound.
 */
object LoopRules {

  /**
   * Only box or diamond formulas qualify. orl maps a failure while extracting the leading
   * statement to None.
   */
  private def leading_loop(phi : Expr) : Option[PExpr] =
    if (!phi.WPFmap) None
    else orl({
      val stm = phi.leading_seq_stm_phi
      if (stm.loopp) Some(stm) else None
    }, None)

  /**
   * Boolean form of the recogniser, in the shape RuleGenerator's plain generators take.
   */
  private def loop_pred(phi : Expr, devinfo : Devinfo) : Boolean = leading_loop(phi).isDefined

  /**
   * cxp is the count t. The get throws, so callers must have checked for a loop first.
   */
  private def count_of(phi : Expr) : Expr = leading_loop(phi).get.cxp

  private def with_stm(phi : Expr, stm : Option[PExpr]) : Expr = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(stm)

  /**
   * Builds t = 0 with the natural-number zero from GlobalSig. The case split, zero_pred and
   * nonzero_pred all use this one formula.
   */
  private def zero_fma(phi : Expr) : Expr = mkeq(count_of(phi), GlobalSig.nat_zero.toInstOp)

  /**
   * The formula with one iteration unwound: [a; loop a times t -1; rest]phi.
   */
  private def unwound(phi : Expr) : Expr = {
    val stm = leading_loop(phi).get
    // Example: for loop a times n the leading statement becomes a; loop a times nat_ppred_op(n),
    // that is, the body once followed by the loop with nat_ppred_op applied to the count.
    val pred = mkap(GlobalSig.nat_ppred_op, List(stm.cxp))
    with_stm(phi, Some(ProgConstrs.mkcomp(stm.prog, ProgConstrs.mkloop(stm.prog, pred))))
  }

  /**
   * Passing None removes the leading loop and leaves the rest of the formula in place.
   */
  private def exited(phi : Expr) : Expr = with_stm(phi, None)

  /**
   * Shared by exit (f = exited) and by unwinding once the count is shown non-zero (f = unwound).
   * It fails when the selected formula has no leading loop, before f calls get.
   */
  private def single_rule_arg(loc : Fmaloc, name : String, f : Expr => Expr)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                                            devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (leading_loop(phi).isEmpty) fail
    val prem = seq.repl(fpos, f(phi))
    Ruleresult(name, mkvtree(seq, List(prem), Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * Case split on t = 0: the first premise assumes t = 0 with the loop dropped, the second t /= 0
   * with one iteration unwound.
   */
  private def split_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                          devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (leading_loop(phi).isEmpty) fail
    val z = zero_fma(phi)
    val s1 = seq.repl(fpos, exited(phi))
    val s2 = seq.repl(fpos, unwound(phi))
    // The first premise assumes t = 0 and drops the loop. The second puts t = 0 in the succedent,
    // which assumes t /= 0, and unwinds once. Example: G |- [loop a times n; rest]phi, D gives n =
    // 0, G |- [rest]phi, D and G |- n = 0, [a; loop a times nat_ppred_op(n); rest]phi, D.
    val prems = List(mkseq(z :: s1.ant, s1.suc), mkseq(s2.ant, z :: s2.suc))
    Ruleresult(name, mkvtree(seq, prems, Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  private def nonzero_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Yields Notestres without calling the simplifier when there is no leading loop; otherwise it
    // succeeds when the simplifier shows not (t = 0).
    if (leading_loop(phi).isEmpty) Notestres
    else RuleGenerator.logic_test_uniform(mkneg(zero_fma(phi)), seq, goalinfo, devinfo, true)

  private def zero_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Succeeds when the simplifier shows t = 0. The exit rules require this test, so exiting never
    // needs a split.
    if (leading_loop(phi).isEmpty) Notestres
    else RuleGenerator.logic_test_uniform(zero_fma(phi), seq, goalinfo, devinfo, true)

  /* ------------------------- loop left / right ------------------------- */

  def loop_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(loop_pred)(seq, goalinfo, devinfo)
  def loop_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(loop_pred)(seq, goalinfo, devinfo)
  def loop_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_right(loop_pred)(seq, goalinfo, devinfo, arg)
  def loop_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = RuleGenerator.gen_test_arg_left(loop_pred)(seq, goalinfo, devinfo, arg)
  /**
   * The plain loop rules always split on t = 0, whatever the simplifier could show.
   */
  def loop_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    split_rule_arg(Rightloc, "loop right")(seq, goalinfo, testres, devinfo, arg)
  def loop_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    split_rule_arg(Leftloc, "loop left")(seq, goalinfo, testres, devinfo, arg)
  def loop_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("loop right", loop_pred, loop_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def loop_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("loop left", loop_pred, loop_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def update_loop_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)
  def update_loop_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)

  /* ------------------------- unwind ------------------------- */

  /**
   * Unwinding is offered when the simplifier shows t /= 0 (strong test) or, without it, for every
   * loop; the rule then splits on t = 0 unless the test succeeded.
   */
  def strong_loop_unwind_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // The simplifier's result is kept in the test result, so unwind_rule_arg finds it there and
    // builds one premise instead of a split.
    RuleGenerator.gen_test_right_testres(nonzero_pred)(seq, goalinfo, devinfo)
  def loop_unwind_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(loop_pred)(seq, goalinfo, devinfo)
  def loop_unwind_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(loop_pred)(seq, goalinfo, devinfo)
  def loop_unwind_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(loop_pred)(seq, goalinfo, devinfo, arg)
  def loop_unwind_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(loop_pred)(seq, goalinfo, devinfo, arg)

  private def unwind_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                           devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // The formula is read before any loop check. If there is no loop, nonzero_pred yields
    // Notestres and split_rule_arg then fails.
    val phi = seq.select_fpos(RuleGenerator.getFmaPos(loc, arg))
    // The count counts as non-zero if the test result carries a simplifier or extra simplifier
    // result; otherwise nonzero_pred is run here. A failing simplifier call counts as not shown.
    val shownp = testres.simplifierresultp || testres.extrasimplifierresultp ||
                 orl(nonzero_pred(phi, seq, goalinfo, devinfo) != Notestres, false)
    // When non-zero is shown there is one premise with one iteration unwound; otherwise the rule
    // gives the same two premises as loop left/right.
    if (shownp) single_rule_arg(loc, name, unwound)(seq, goalinfo, testres, devinfo, arg)
    else split_rule_arg(loc, name)(seq, goalinfo, testres, devinfo, arg)
  }

  def loop_unwind_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    unwind_rule_arg(Rightloc, "loop unwind right")(seq, goalinfo, testres, devinfo, arg)
  def loop_unwind_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    unwind_rule_arg(Leftloc, "loop unwind left")(seq, goalinfo, testres, devinfo, arg)
  def loop_unwind_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("loop unwind right", loop_pred, loop_unwind_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def loop_unwind_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("loop unwind left", loop_pred, loop_unwind_l_rule_arg)(seq, goalinfo, testres, devinfo)
  def update_loop_unwind_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)
  def update_loop_unwind_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)

  /* ------------------------- exit ------------------------- */

  def strong_loop_exit_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(zero_pred)(seq, goalinfo, devinfo)
  /**
   * The right exit test delegates to the strong one, so both sides require the simplifier to show
   * t = 0.
   */
  def loop_exit_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = strong_loop_exit_r_test(seq, goalinfo, devinfo)
  def loop_exit_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_left_testres(zero_pred)(seq, goalinfo, devinfo)
  def loop_exit_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(zero_pred)(seq, goalinfo, devinfo, arg)
  def loop_exit_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(zero_pred)(seq, goalinfo, devinfo, arg)
  def loop_exit_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    // Exit keeps one premise with the loop removed and adds no equation, relying on the test
    // having shown t = 0.
    single_rule_arg(Rightloc, "loop exit right", exited)(seq, goalinfo, testres, devinfo, arg)
  def loop_exit_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    single_rule_arg(Leftloc, "loop exit left", exited)(seq, goalinfo, testres, devinfo, arg)
  def loop_exit_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("loop exit right", zero_pred, loop_exit_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def loop_exit_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("loop exit left", zero_pred, loop_exit_l_rule_arg)(seq, goalinfo, testres, devinfo)
  /**
   * The exit rules update through RuleGenerator.generic_update_fun, while the split and unwind
   * rules use UpdateFunctions.update_any_generic. Each receives the Fmaposrestarg stored by its
   * rule.
   */
  def update_loop_exit_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_loop_exit_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
}
