/*
 * Defines sequent rules that rewrite a temporal formula whose leading statement passes intparp,
 * rebuilding that statement with ProgConstrs.mkintpar. There are four families: ipar and nfipar
 * differ only in the Boolean flag passed to both intparp and mkintpar, and each comes in a
 * disjunction form and a split form, for the left and the right side of a sequent. Each family has
 * a predicate that selects formulas, a modify function that replaces the leading statement by two
 * copies marked PrecLeft and PrecRight, test and rule wrappers built by RuleGenerator, and update
 * functions. Each rule function is handed the rule_arg function of its own family and side, so its
 * predicate and modify function must stay consistent.
 */
package kiv.tlrule

import kiv.kivstate.Devinfo
import kiv.prog.{PrecLeft, PrecRight, PrecSame, ProgConstrs}
import kiv.expr.Expr
import kiv.expr.Exprfuns
import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns

object IparRules {
  /**
   * Returns a predicate that holds when the side flag differs from varprogexprp and the leading
   * statement satisfies intparp(true, PrecSame). With leftp = true, only formulas whose
   * varprogexprp is false pass. With leftp = false, only those whose varprogexprp is true pass.
   * This is the opposite of tl_ipar_split_pred, so on a given side at most one of the two variants
   * matches a formula. The intparp result is passed to Basicfuns.orl together with false.
   */
  def tl_ipar_pred(leftp : Boolean) : (Expr,Devinfo) => Boolean = (phi,devinfo) => (leftp != phi.varprogexprp) && (Basicfuns.orl(phi.leading_stm_tlphi.intparp(true, PrecSame),false))
  /**
   * Fixes the side flag to true; the left test and rule functions use this form, the right ones
   * the false form below.
   */
  def tl_ipar_pred_l(expr : Expr, devinfo: Devinfo) = tl_ipar_pred(true)(expr,devinfo)
  def tl_ipar_pred_r(expr : Expr, devinfo: Devinfo) = tl_ipar_pred(false)(expr,devinfo)

  /**
   * Computes the replacement for a matched formula. For example, a leading statement with lbl1,
   * prog1, lbl2, prog2 yields a one-element list holding alpha1 or alpha2. Here alpha1 is phi with
   * that statement rebuilt as PrecLeft and alpha2 with it rebuilt as PrecRight, both with flag
   * true. restseq and devinfo are not read.
   */
  def modify_tl_ipar_fun(phi: Expr, restseq : Seq, devinfo: Devinfo): List[Expr] = {
    val iparstm = phi.leading_stm_tlphi
    // The leading statement is rebuilt twice, differing only in the precedence marker, and each
    // copy is put into phi by repl_leading_stm_phi with second argument true.
    val (alpha1,alpha2) = (phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, (iparstm.prog1),
      iparstm.lbl2, (iparstm.prog2), true, PrecLeft)),true),
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, (iparstm.prog1),
        iparstm.lbl2, (iparstm.prog2), true, PrecRight)),true))
    // Both cases are packed into one formula by Exprfuns.mkdis, whereas modify_tl_ipar_split_fun
    // returns them as two list elements.
    List(Exprfuns.mkdis(alpha1,alpha2))
  }

  /**
   * The test functions check the sequent with the side-specific predicate through RuleGenerator;
   * the _arg variants also receive a Rulearg, the others do not.
   */
  def tl_ipar_r_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_ipar_pred_r)(seq,goalinfo,devinfo,rulearg)
  def tl_ipar_l_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_ipar_pred_l)(seq,goalinfo,devinfo,rulearg)
  def tl_ipar_r_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_ipar_pred_r)(seq,goalinfo,devinfo)
  def tl_ipar_l_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_ipar_pred_l)(seq,goalinfo,devinfo)

  /**
   * Both rule_arg functions share modify_tl_ipar_fun and differ only in the side-specific
   * generator and the name string passed to it.
   */
  def tl_ipar_r_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("tl ipar right",modify_tl_ipar_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_ipar_l_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg_nosplit("tl ipar left",modify_tl_ipar_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  /**
   * The rule functions pass the predicate and the matching rule_arg function to gen_rule_right or
   * gen_rule_left. The name string is written out again here and equals the one in the rule_arg
   * function.
   */
  def tl_ipar_r_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl ipar right",tl_ipar_pred_r,tl_ipar_r_rule_arg)(seq,goalinfo,testresult,devinfo)
  def tl_ipar_l_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl ipar left",tl_ipar_pred_l,tl_ipar_l_rule_arg)(seq,goalinfo,testresult,devinfo)

  /**
   * Both update functions hand their arguments unchanged to RuleGenerator.generic_update_fun, so
   * the left and right rules update goal information the same way.
   */
  def update_tl_ipar_r_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
  def update_tl_ipar_l_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)

  /* ==== Variant1: just split */

  def tl_ipar_split_pred(leftp : Boolean) : (Expr,Devinfo) => Boolean = (phi,devinfo) => (leftp == phi.varprogexprp) && (Basicfuns.orl(phi.leading_stm_tlphi.intparp(true, PrecSame),false))
  /**
   * tl_ipar_split_pred above uses == where tl_ipar_pred uses !=. So the left split rule accepts
   * only formulas with varprogexprp true, and the right one only those with it false. The intparp
   * check with flag true is unchanged.
   */
  def tl_ipar_split_pred_r(expr : Expr, devinfo: Devinfo) = tl_ipar_split_pred(false)(expr,devinfo)
  def tl_ipar_split_pred_l(expr : Expr, devinfo: Devinfo) = tl_ipar_split_pred(true)(expr,devinfo)

  /**
   * Builds the same PrecLeft and PrecRight copies as modify_tl_ipar_fun, with flag true, but does
   * not join them into a disjunction.
   */
  def modify_tl_ipar_split_fun(phi: Expr, restseq : Seq, devinfo: Devinfo): List[Expr] = {
    val iparstm = phi.leading_stm_tlphi
    val (alpha1,alpha2) = (phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, (iparstm.prog1),
      iparstm.lbl2, (iparstm.prog2), true, PrecLeft)),true),
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(iparstm.lbl1, (iparstm.prog1),
        iparstm.lbl2, (iparstm.prog2), true, PrecRight)),true))
    // Two list elements, the PrecLeft copy first, instead of one disjunction.
    List(alpha1,alpha2)
  }

  /**
   * Same test wiring as the ipar family, but selecting formulas with the split predicates.
   */
  def tl_ipar_split_r_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_ipar_split_pred_r)(seq,goalinfo,devinfo,rulearg)
  def tl_ipar_split_l_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_ipar_split_pred_l)(seq,goalinfo,devinfo,rulearg)
  def tl_ipar_split_r_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_ipar_split_pred_r)(seq,goalinfo,devinfo)
  def tl_ipar_split_l_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_ipar_split_pred_l)(seq,goalinfo,devinfo)

  /**
   * The split rules still go through the nosplit generators; they differ from the ipar rules only
   * in their modify function, which yields two formulas, and in their name strings.
   */
  def tl_ipar_split_r_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("tl ipar split right",modify_tl_ipar_split_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_ipar_split_l_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg_nosplit("tl ipar split left",modify_tl_ipar_split_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_ipar_split_r_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl ipar split right",tl_ipar_split_pred_r,tl_ipar_split_r_rule_arg)(seq,goalinfo,testresult,devinfo)
  def tl_ipar_split_l_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl ipar split left",tl_ipar_split_pred_l,tl_ipar_split_l_rule_arg)(seq,goalinfo,testresult,devinfo)

  /**
   * Same delegation to generic_update_fun as the other update functions.
   */
  def update_tl_ipar_split_r_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
  def update_tl_ipar_split_l_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)

  /* ==== nfipar rules ==== */

  def tl_nfipar_pred(leftp : Boolean) : (Expr,Devinfo) => Boolean = (phi,devinfo) => (leftp != phi.varprogexprp) && (Basicfuns.orl(phi.leading_stm_tlphi.intparp(false, PrecSame),false))
  /**
   * tl_nfipar_pred above differs from tl_ipar_pred only in passing false to intparp. Side
   * selection is unchanged: leftp true requires varprogexprp false.
   */
  def tl_nfipar_pred_l(expr : Expr, devinfo: Devinfo) = tl_nfipar_pred(true)(expr,devinfo)
  def tl_nfipar_pred_r(expr : Expr, devinfo: Devinfo) = tl_nfipar_pred(false)(expr,devinfo)

  /**
   * Same as modify_tl_ipar_fun except that both copies are built with flag false, matching the
   * false tested by tl_nfipar_pred; the result is one disjunction of the PrecLeft and PrecRight
   * copies.
   */
  def modify_tl_nfipar_fun(phi: Expr, restseq : Seq, devinfo: Devinfo): List[Expr] = {
    val nfiparstm = phi.leading_stm_tlphi
    val (alpha1,alpha2) = (phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, (nfiparstm.prog1),
      nfiparstm.lbl2, (nfiparstm.prog2), false, PrecLeft)),true),
      phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, (nfiparstm.prog1),
        nfiparstm.lbl2, (nfiparstm.prog2), false, PrecRight)),true))
    List(Exprfuns.mkdis(alpha1,alpha2))
  }

  /**
   * Test functions of the nfipar family, wired like the ipar ones but with the nfipar predicates.
   */
  def tl_nfipar_r_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_nfipar_pred_r)(seq,goalinfo,devinfo,rulearg)
  def tl_nfipar_l_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_nfipar_pred_l)(seq,goalinfo,devinfo,rulearg)
  def tl_nfipar_r_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_nfipar_pred_r)(seq,goalinfo,devinfo)
  def tl_nfipar_l_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_nfipar_pred_l)(seq,goalinfo,devinfo)

  /**
   * The rule_arg functions pair modify_tl_nfipar_fun with the side-specific generator and the
   * nfipar rule names.
   */
  def tl_nfipar_r_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("tl nfipar right",modify_tl_nfipar_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_nfipar_l_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg_nosplit("tl nfipar left",modify_tl_nfipar_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_nfipar_r_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl nfipar right",tl_nfipar_pred_r,tl_nfipar_r_rule_arg)(seq,goalinfo,testresult,devinfo)
  def tl_nfipar_l_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl nfipar left",tl_nfipar_pred_l,tl_nfipar_l_rule_arg)(seq,goalinfo,testresult,devinfo)

  /**
   * Same delegation to generic_update_fun as the ipar update functions.
   */
  def update_tl_nfipar_r_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
  def update_tl_nfipar_l_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)

  //Split
  def tl_nfipar_split_pred(leftp : Boolean) : (Expr,Devinfo) => Boolean = (phi,devinfo) => (leftp == phi.varprogexprp) && (Basicfuns.orl(phi.leading_stm_tlphi.intparp(false, PrecSame),false))
  /**
   * tl_nfipar_split_pred above combines the == side test of the split variants with intparp flag
   * false. For example, a right-side formula with varprogexprp false can match only the split
   * rule, not tl_nfipar_r_rule.
   */
  def tl_nfipar_split_pred_r(expr : Expr, devinfo: Devinfo) = tl_nfipar_split_pred(false)(expr,devinfo)
  def tl_nfipar_split_pred_l(expr : Expr, devinfo: Devinfo) = tl_nfipar_split_pred(true)(expr,devinfo)

  /**
   * Returns the two flag-false copies, PrecLeft then PrecRight, as separate list elements rather
   * than one disjunction.
   */
  def modify_tl_nfipar_split_fun(phi: Expr, restseq : Seq, devinfo: Devinfo): List[Expr] = {
    val nfiparstm = phi.leading_stm_tlphi
    val (alpha1,alpha2) = (phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, (nfiparstm.prog1),
      nfiparstm.lbl2, (nfiparstm.prog2), false, PrecLeft)),true),
                           phi.repl_leading_stm_phi(Some(ProgConstrs.mkintpar(nfiparstm.lbl1, (nfiparstm.prog1),
        nfiparstm.lbl2, (nfiparstm.prog2), false, PrecRight)),true))
    List(alpha1,alpha2)
  }

  /**
   * Test functions for the nfipar split rules, using the nfipar split predicates on each side.
   */
  def tl_nfipar_split_r_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_nfipar_split_pred_r)(seq,goalinfo,devinfo,rulearg)
  def tl_nfipar_split_l_test_arg (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo, rulearg: Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_nfipar_split_pred_l)(seq,goalinfo,devinfo,rulearg)
  def tl_nfipar_split_r_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_nfipar_split_pred_r)(seq,goalinfo,devinfo)
  def tl_nfipar_split_l_test (seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_nfipar_split_pred_l)(seq,goalinfo,devinfo)

  /**
   * As with the other families, the rule functions repeat the name string of their rule_arg
   * function and reuse its predicate.
   */
  def tl_nfipar_split_r_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg_nosplit("tl nfipar split right",modify_tl_nfipar_split_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_nfipar_split_l_rule_arg(seq : Seq,goalinfo: Goalinfo,testresult: Testresult,devinfo: Devinfo ,rulearg: Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg_nosplit("tl nfipar split left",modify_tl_nfipar_split_fun)(seq,goalinfo,testresult,devinfo,rulearg)
  def tl_nfipar_split_r_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl nfipar split right",tl_nfipar_split_pred_r,tl_nfipar_split_r_rule_arg)(seq,goalinfo,testresult,devinfo)
  def tl_nfipar_split_l_rule(seq : Seq,goalinfo: Goalinfo,testresult: Testresult ,devinfo: Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl nfipar split left",tl_nfipar_split_pred_l,tl_nfipar_split_l_rule_arg)(seq,goalinfo,testresult,devinfo)

  /**
   * Same delegation to generic_update_fun as every other update function.
   */
  def update_tl_nfipar_split_r_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
  def update_tl_nfipar_split_l_rule (tree: Tree,goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
}
