/*
 * Builds proof steps for a sequent whose formula at a chosen position is a box or diamond formula
 * that starts with an if-statement. leading_if is the shared recogniser, and every test, rule and
 * helper reads the if again from the formula rather than storing it. The plain if rules pass the
 * Boolean if_pred to RuleGenerator's generators, which pick the position and call if_rule_arg. The
 * positive and negative variants pass simplifier-based predicates to the *_testres generators,
 * which call if_branch_rule_arg. Each rule records the formula position both as its argument and
 * as the rest argument its update function later receives.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.mkneg
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl}

/**
 * The rules for a leading if-statement of a box or diamond formula ([if b then a else c; rest]phi):
 *  - if left / right: two premises, one assuming b with the then-branch, one assuming not b (b in
 *    the succedent) with the else-branch (skip if there is none);
 *  - if positive / negative left / right: when the simplifier shows b (resp. not b) from the
 *    goal, only the then- (resp. else-) branch remains.
 */
object IfRules {

  /**
   * Gives the statement only when phi is a box or diamond formula and the if's condition is a
   * plain expression. orl turns a failure while extracting the leading statement into None, so any
   * other formula simply does not match.
   */
  private def leading_if(phi : Expr) : Option[PExpr] =
    if (!phi.WPFmap) None
    else orl({
      val stm = phi.leading_seq_stm_phi
      if (stm.ifp && stm.bxp.exprp) Some(stm) else None
    }, None)

  def if_pred(phi : Expr, devinfo : Devinfo) : Boolean = leading_if(phi).isDefined

  /**
   * The cast relies on leading_if having checked bxp.exprp. The get throws, so callers must
   * already know that phi has a leading if.
   */
  private def cond_of(phi : Expr) : Expr = leading_if(phi).get.bxp.asInstanceOf[Expr]

  private def then_fma(phi : Expr) : Expr =
    // Replaces the whole if-statement by its then-branch, so [if b then a else c; rest]phi becomes
    // [a; rest]phi.
    phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(leading_if(phi).get.prog1))

  private def else_fma(phi : Expr) : Expr =
    // optprog2 is passed on unchanged, so a missing else-branch hands None to
    // repl_leading_stm_wpfma, the same call LoopRules uses to drop a leading statement.
    phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(leading_if(phi).get.optprog2)

  /* ------------------------- if left / right ------------------------- */

  private def if_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                       devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    // A position the user supplies need not hold an if, so fail aborts here, before cond_of and
    // the branch builders call get.
    if (leading_if(phi).isEmpty) fail
    val b = cond_of(phi)
    // Both branch sequents are built from the untouched goal at the same position, so every other
    // formula of the goal appears unchanged in both premises.
    val s1 = seq.repl(fpos, then_fma(phi))
    val s2 = seq.repl(fpos, else_fma(phi))
    // The first premise assumes b in the antecedent; the second puts b in the succedent, which
    // assumes not b. Example: G |- [if x > 0 then y := 1 else y := 2]phi, D gives x > 0, G |- [y
    // := 1]phi, D and G |- x > 0, [y := 2]phi, D.
    val prem1 = mkseq(b :: s1.ant, s1.suc)
    val prem2 = mkseq(s2.ant, b :: s2.suc)
    // The rest argument Fmaposrestarg(fpos) is what update_if_r_rule and update_if_l_rule receive.
    Ruleresult(name, mkvtree(seq, List(prem1, prem2), Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * Right and left variants differ only in the side given to the generators and in the rule name.
   * The *_rule forms let the generator find a position and then call the matching *_rule_arg.
   */
  def if_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(if_pred)(seq, goalinfo, devinfo)
  def if_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(if_pred)(seq, goalinfo, devinfo, arg)
  def if_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_rule_arg(Rightloc, "if right")(seq, goalinfo, testres, devinfo, arg)
  def if_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("if right", if_pred, if_r_rule_arg)(seq, goalinfo, testres, devinfo)

  def if_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(if_pred)(seq, goalinfo, devinfo)
  def if_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(if_pred)(seq, goalinfo, devinfo, arg)
  def if_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_rule_arg(Leftloc, "if left")(seq, goalinfo, testres, devinfo, arg)
  def if_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("if left", if_pred, if_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- if positive / negative ------------------------- */

  private def if_pos_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Returns a Testresult instead of a Boolean so that the simplifier's outcome can reach the
    // rule, which is why these rules use the *_testres generators.
    if (leading_if(phi).isEmpty) Notestres
    else RuleGenerator.logic_test_uniform(cond_of(phi), seq, goalinfo, devinfo, true)

  private def if_neg_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Runs the same test on the negated condition, so it succeeds only when the simplifier shows
    // not b.
    if (leading_if(phi).isEmpty) Notestres
    else RuleGenerator.logic_test_uniform(mkneg(cond_of(phi)), seq, goalinfo, devinfo, true)

  /**
   * The test result of the simplifier test is kept in the rule result, so the simplifier rules
   * it used are recorded.
   */
  private def if_branch_rule_arg(loc : Fmaloc, name : String, posp : Boolean)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                                             devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (leading_if(phi).isEmpty) fail
    // No condition is added to the premise, because the test has already shown b (posp true) or
    // not b (posp false). Only that branch is kept, e.g. under if negative [if b then a else c;
    // rest]phi becomes [c; rest]phi.
    val prem = seq.repl(fpos, if (posp) then_fma(phi) else else_fma(phi))
    Ruleresult(name, mkvtree(seq, List(prem), Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * The positive rules pair if_pos_pred with then_fma (posp true); the negative rules below pair
   * if_neg_pred with else_fma (posp false).
   */
  def if_r_pos_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right_testres(if_pos_pred)(seq, goalinfo, devinfo)
  def if_r_pos_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(if_pos_pred)(seq, goalinfo, devinfo, arg)
  def if_r_pos_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_branch_rule_arg(Rightloc, "if positive right", true)(seq, goalinfo, testres, devinfo, arg)
  def if_r_pos_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("if positive right", if_pos_pred, if_r_pos_rule_arg)(seq, goalinfo, testres, devinfo)

  def if_l_pos_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left_testres(if_pos_pred)(seq, goalinfo, devinfo)
  def if_l_pos_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(if_pos_pred)(seq, goalinfo, devinfo, arg)
  def if_l_pos_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_branch_rule_arg(Leftloc, "if positive left", true)(seq, goalinfo, testres, devinfo, arg)
  def if_l_pos_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("if positive left", if_pos_pred, if_l_pos_rule_arg)(seq, goalinfo, testres, devinfo)

  def if_r_neg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right_testres(if_neg_pred)(seq, goalinfo, devinfo)
  def if_r_neg_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(if_neg_pred)(seq, goalinfo, devinfo, arg)
  def if_r_neg_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_branch_rule_arg(Rightloc, "if negative right", false)(seq, goalinfo, testres, devinfo, arg)
  def if_r_neg_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("if negative right", if_neg_pred, if_r_neg_rule_arg)(seq, goalinfo, testres, devinfo)

  def if_l_neg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left_testres(if_neg_pred)(seq, goalinfo, devinfo)
  def if_l_neg_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left_testres(if_neg_pred)(seq, goalinfo, devinfo, arg)
  def if_l_neg_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    if_branch_rule_arg(Leftloc, "if negative left", false)(seq, goalinfo, testres, devinfo, arg)
  def if_l_neg_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left_testres("if negative left", if_neg_pred, if_l_neg_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- updates ------------------------- */

  def update_if_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)
  /**
   * The two-premise rules update through UpdateFunctions.update_any_generic, while the one-premise
   * positive and negative rules below use RuleGenerator.generic_update_fun.
   */
  def update_if_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = UpdateFunctions.update_any_generic(tree, info, restarg)
  def update_if_r_pos_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_if_l_pos_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_if_r_neg_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_if_l_neg_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
}
