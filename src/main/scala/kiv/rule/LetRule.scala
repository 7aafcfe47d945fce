/*
 * Implements the let rules for WP formulas whose leading statement is a let or ITL let, on either
 * side of a sequent. dl_let_pred decides applicability, and the test and rule entry points pass it
 * to RuleGenerator's left or right builders. The plain rules go through the matching *_arg rule,
 * which supplies modify_dl_let_hoare_fun with leftp fixed to match the side. That function renames
 * clashing declared variables and replaces the let by its body plus equations. It returns one main
 * premise and one premise per exception condition.
 */
package kiv.rule

import kiv.expr._
import kiv.prog.Throw0
import kiv.kivstate.Devinfo
import kiv.proof.{Tree, Goalinfo, Seq}
import kiv.util.Primitive

object LetRule {
  private def dl_let_pred(phi : Expr, devinfo : Devinfo) : Boolean =
    phi.WPFmap &&
      (phi.leading_seq_stm_phi.letp || phi.leading_seq_stm_phi.itlletp)

  /**
   * Each returned triple is a premise with the original and renamed declared variables. leftp
   * selects conjunctions (left) or implications (right).
   */
  def modify_dl_let_hoare_fun(leftp: Boolean)(phi : Expr, restseq: Seq, devinfo: Devinfo): List[(Expr, List[Xov], List[Xov])] = {
    val the_decls = phi.leading_seq_stm_phi.vdl
    // Value declarations (vardeclp) give equations var = term; the other, random, declarations
    // only take part in renaming and quantification.
    val (vds, rvds) = the_decls.partition(_.vardeclp)
    val vs = vds.map(_.vari)
    val ts = vds.map(_.termAsExpr)
    val rvs = rvds.map(_.vari)
    val declvs = vs ::: rvs
    val phivars = phi.vars
    // New names must avoid every variable of the formula, the rest of the sequent and the declared
    // variables themselves.
    val patvars = Primitive.detunion_eq(phivars, restseq.vars)
    val forbvars = Primitive.detunion_eq(declvs, patvars)
    val newdeclvs =
      Variables.get_new_static_vars_if_needed(
        declvs, patvars, forbvars, devinfo, true)
    // Terms get the same renaming as the formula, and each original value variable is equated with
    // its renamed term.
    val rents = SubstRepl.replace_exprs(ts, declvs, newdeclvs, false)
    val eqcon = FormulaFct.mk_conjunction(FormulaFct.mk_equation(vs, rents))
    val renPhi = phi.replace(declvs, newdeclvs, false)
    val alpha = renPhi.leading_seq_stm_phi
    val body = alpha.prog
    // The cast relies on dl_let_pred having checked WPFmap; the leading let is replaced by its
    // body.
    val fma = renPhi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(body))
    val letType = body.typ
    // random variables still free in the body get quantified when the modality and the side disagree
    val random_vars = Primitive.detintersection_eq(fma.free, rvs)
    // Example: a box formula on the left gets mkall, a diamond on the right gets mkex, and a
    // diamond on the left stays unquantified.
    val new_phi = (if(!random_vars.isEmpty && phi.diap != leftp) {
      if(phi.diap) ExprConstrs.mkex(random_vars, fma)
      else ExprConstrs.mkall(random_vars, fma)
    } else fma)

    val alldelta = FormulaFct.mk_t_f_conjunction(rents.map(_.delta))
    if (leftp)  {
      // Merges the (operation, condition) pairs of every renamed term's deltaEpsilon, so a pair
      // shared by several terms yields one premise.
      val epsilon_of_renamed_taus = rents.foldLeft(Nil: List[(Op, Expr)])((a, b) => Primitive.detunion(a, b.deltaEpsilon._2))
      // Each pair gives a premise whose leading statement becomes a throw of that operation,
      // conjoined with its condition on the left.
      val throw_prems = epsilon_of_renamed_taus.map{case (thrown_op, exception_condition) =>
        (FormulaFct.mk_t_f_con(exception_condition,
          phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(Throw0(thrown_op, letType)))), declvs, newdeclvs)}
      // The main premise comes first, followed by the throw premises.
      List((FormulaFct.mk_t_f_conjunction(alldelta :: eqcon :: new_phi :: Nil), declvs, newdeclvs)) ::: throw_prems
    }
    else  {
      val epsilon_of_renamed_taus = rents.foldLeft(Nil: List[(Op, Expr)])((a, b) => Primitive.detunion(a, b.deltaEpsilon._2))
      // On the right, the exception condition implies the throw formula.
      val throw_prems = epsilon_of_renamed_taus.map{case (thrown_op, exception_condition) =>
        (FormulaFct.mk_t_f_imp(exception_condition,
          phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(Throw0(thrown_op, letType)))), declvs, newdeclvs)}

      // The equations and the delta guard together imply the new formula.
      List((FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(eqcon, alldelta), new_phi), declvs, newdeclvs)) ::: throw_prems
    }
  }

  /**
   * The test and rule functions come in right/left pairs that differ only in which RuleGenerator
   * variant they call.
   */
  def dl_let_r_test_arg(seq: Seq, goalinfo: Goalinfo,
    devinfo: Devinfo, rulearg: Rulearg): Testresult =
      RuleGenerator.gen_test_arg_right(
        dl_let_pred _)(
          seq, goalinfo, devinfo, rulearg)

  def dl_let_l_test_arg(seq: Seq, goalinfo: Goalinfo,
    devinfo: Devinfo, rulearg: Rulearg): Testresult =
      RuleGenerator.gen_test_arg_left(
        dl_let_pred _)(
          seq, goalinfo, devinfo, rulearg)

  def dl_let_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
      RuleGenerator.gen_test_right(
        dl_let_pred _)(
          seq, goalinfo, devinfo)

  def dl_let_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
      RuleGenerator.gen_test_left(
        dl_let_pred _)(
          seq, goalinfo, devinfo)

  def dl_let_r_rule_arg(seq: Seq, goalinfo: Goalinfo,
    testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
      // The location object and leftp must agree: Rightloc with false here, Leftloc with true
      // below.
      RuleGenerator.gen_rule_rename_arg(Rightloc, "let right",
        modify_dl_let_hoare_fun(false))(
          seq, goalinfo, testresult, devinfo, rulearg)

  def dl_let_l_rule_arg(seq: Seq, goalinfo: Goalinfo,
    testresult: Testresult, devinfo: Devinfo, rulearg: Rulearg): Ruleresult =
      RuleGenerator.gen_rule_rename_arg(Leftloc, "let left",
        modify_dl_let_hoare_fun(true))(
          seq, goalinfo, testresult, devinfo, rulearg)

  def dl_let_r_rule(seq: Seq, goalinfo: Goalinfo,
    testresult: Testresult, devinfo: Devinfo): Ruleresult =
      RuleGenerator.gen_rule_right("let right",
        dl_let_pred _, dl_let_r_rule_arg _)(
          seq, goalinfo, testresult, devinfo)

  def dl_let_l_rule(seq: Seq, goalinfo: Goalinfo,
    testresult: Testresult, devinfo: Devinfo): Ruleresult =
      RuleGenerator.gen_rule_left("let left",
        dl_let_pred _, dl_let_l_rule_arg _)(
          seq, goalinfo, testresult, devinfo)

  /**
   * Both sides use the same generic goal update.
   */
  def update_dl_let_r_rule(tree: Tree, goalinfo: Goalinfo,
    rulerestarg: Rulerestarg): List[Goalinfo] =
      RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

  def update_dl_let_l_rule(tree: Tree, goalinfo: Goalinfo,
    rulerestarg: Rulerestarg): List[Goalinfo] =
      RuleGenerator.generic_update_fun(tree, goalinfo, rulerestarg)

}
