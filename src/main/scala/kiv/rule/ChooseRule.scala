/*
 * Rewrites a leading choose or nondeterministic or in a box or diamond formula into plain logic
 * over the branch programs. leading_stm reads the leading statement and with_stm puts a new one in
 * its place while keeping the rest of the program and the modality. choose_fma and or_branches
 * build the result formulas, and the choose and or rules hand them to RuleGenerator, which applies
 * them at the chosen formula position. The or split rules share or_branches and the or tests, but
 * build their own premises.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.ExprConstrs.{mkall, mkex}
import kiv.expr.Exprfuns.{mkcon, mkdis, mkimp, mkneg}
import kiv.kivstate.Devinfo
import kiv.prog.{Choose, Por}
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * The rules for a leading choose or nondeterministic or of a box or diamond formula.
 *
 * choose x with b in a ifnone c; rest:
 *   [.]phi, <|.|>phi  becomes  (all x. b -> [a;rest]phi) & ((all x. not b) -> [c;rest]phi)
 *   <.>phi            becomes  (ex x. b & <a;rest>phi) | ((all x. not b) & <c;rest>phi)
 * with the chosen variables renamed where they clash with the goal.
 *
 * a or c; rest:
 *   [.]phi, <|.|>phi  becomes  [a;rest]phi & [c;rest]phi,   <.>phi  becomes  <a;rest>phi | <c;rest>phi.
 * or left / right replace the formula by this formula; or split left / right split it: a
 * conjunction in the succedent (disjunction in the antecedent) gives two premises, the other
 * case gives one premise with both formulas.
 */
object ChooseRule {

  /**
   * Formulas that are not box or diamond formulas give None at once; otherwise orl gives None as
   * its fallback result.
   */
  private def leading_stm(phi : Expr) : Option[PExpr] =
    if (!phi.WPFmap) None else orl(Some(phi.leading_seq_stm_phi), None)

  /**
   * Both are false when there is no leading statement, so the predicates built on them reject the
   * formula.
   */
  private def choosep(phi : Expr) : Boolean = leading_stm(phi).exists(_.choosep)
  private def porp(phi : Expr) : Boolean = leading_stm(phi).exists(_.porp)

  /**
   * The cast holds because every caller first gets a leading statement through leading_stm, which
   * needs WPFmap.
   */
  private def with_stm(phi : Expr, stm : PExpr) : Expr = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(stm))

  /* ------------------------- choose ------------------------- */

  private def choose_fma(phi : Expr, restseq : Seq) : Expr = leading_stm(phi).get match {
    case Choose(vl0, b0, body0, ifnone) =>
      // Fresh names must avoid every variable of the goal and the formula, free or bound.
      val forbidden = restseq.allvars ::: phi.allvars
      // Only chosen variables that are free in the rest of the sequent or in phi are renamed. For
      // example, in choose x with x > 0 in a with x free in the goal, the bound x gets a fresh
      // name, so it no longer captures the goal's x.
      val clash = vl0.filter(v => restseq.free.contains(v) || phi.free.contains(v))
      // Each fresh name is also kept apart from the names made before it (acc), so two clashing
      // variables never get the same new name.
      val newvs = clash.foldLeft(List[Xov]()) { (acc, v) =>
        acc :+ DefNewSig.newxov(v.xovsym.name, v.typ, v.flexiblep, forbidden ::: acc, forbidden ::: acc, true, false) }
      // Keeps the order of vl0 and swaps each clashing variable for the new name at the same index
      // in newvs.
      val vl = vl0.map(v => clash.indexOf(v) match { case -1 => v case i => newvs(i) })
      val b = if (clash.isEmpty) b0 else b0.subst(clash, newvs, true, false)
      // The chosen branch gets the renaming through tlinst and is then put in front of the rest of
      // the program.
      val chosenfma = with_stm(phi, if (clash.isEmpty) body0 else body0.tlinst(Nil, clash.zip(newvs).toMap, Map.empty, false))
      val nonefma = with_stm(phi, ifnone)
      // The ifnone condition quantifies the original names over the original guard; its own binder
      // covers them, so it needs no renaming.
      val noneb = mkall(vl0, mkneg(b0))
      // Only the diamond (diap) gets the existential form; box and the other modality get the
      // universal conjunction.
      if (phi.diap) mkdis(mkex(vl, mkcon(b, chosenfma)), mkcon(noneb, nonefma))
      else mkcon(mkall(vl, mkimp(b, chosenfma)), mkimp(noneb, nonefma))
    // Reached when the leading statement is not a Choose; choose_pred rules this out before the
    // rule is applied.
    case _ => fail
  }

  /**
   * One premise formula, which RuleGenerator puts in place of the original.
   */
  private def choose_modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = List(choose_fma(phi, restseq))
  private def choose_pred(phi : Expr, devinfo : Devinfo) : Boolean = choosep(phi)

  def dl_choose_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(choose_pred)(seq, goalinfo, devinfo)
  def dl_choose_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(choose_pred)(seq, goalinfo, devinfo)
  def dl_choose_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(choose_pred)(seq, goalinfo, devinfo, arg)
  def dl_choose_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(choose_pred)(seq, goalinfo, devinfo, arg)
  def dl_choose_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg("choose right", choose_modify)(seq, goalinfo, testres, devinfo, arg)
  def dl_choose_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg("choose left", choose_modify)(seq, goalinfo, testres, devinfo, arg)
  def dl_choose_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("choose right", choose_pred, dl_choose_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_choose_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("choose left", choose_pred, dl_choose_l_rule_arg)(seq, goalinfo, testres, devinfo)

  def update_dl_choose_r_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)
  def update_dl_choose_l_rule(tree : Tree, info : Goalinfo, restarg : Rulerestarg) : List[Goalinfo] = RuleGenerator.generic_update_fun(tree, info, restarg)

  /* ------------------------- or ------------------------- */

  private def or_branches(phi : Expr) : (Expr, Expr) = leading_stm(phi).get match {
    case Por(a, c) => (with_stm(phi, a), with_stm(phi, c))
    case _ => fail
  }

  private def or_modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val (fa, fc) = or_branches(phi)
    // Diamond formulas use a disjunction of the two branches; all other formulas use a
    // conjunction.
    List(if (phi.diap) mkdis(fa, fc) else mkcon(fa, fc))
  }
  private def or_pred(phi : Expr, devinfo : Devinfo) : Boolean = porp(phi)

  def or_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(or_pred)(seq, goalinfo, devinfo)
  def or_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(or_pred)(seq, goalinfo, devinfo)
  def or_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(or_pred)(seq, goalinfo, devinfo, arg)
  def or_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(or_pred)(seq, goalinfo, devinfo, arg)
  def or_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_r_rule_arg("or right", or_modify)(seq, goalinfo, testres, devinfo, arg)
  def or_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_l_rule_arg("or left", or_modify)(seq, goalinfo, testres, devinfo, arg)
  def or_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("or right", or_pred, or_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def or_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("or left", or_pred, or_l_rule_arg)(seq, goalinfo, testres, devinfo)

  /**
   * Builds the premises here instead of going through gen_r_rule_arg or gen_l_rule_arg, because
   * the number of premises depends on the side.
   */
  private def or_split_rule_arg(loc : Fmaloc, name : String)(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                                             devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    // Checked again because the position comes from the argument and may not hold a leading or.
    if (!porp(phi)) fail
    val (fa, fc) = or_branches(phi)
    val conjp = !phi.diap
    // A succedent conjunction or an antecedent disjunction gives two goals. For example, [a or
    // c]phi on the right gives two premises; on the left it gives one premise holding both branch
    // formulas in the antecedent.
    val splitp = if (loc.leftlocp) !conjp else conjp
    val prems =
      if (splitp) List(seq.repl(fpos, fa), seq.repl(fpos, fc))
      else {
        val s = seq.repl(fpos, fa)
        // fa takes the formula's place and fc is added in front of the same side of the sequent.
        List(if (loc.leftlocp) mkseq(fc :: s.ant, s.suc) else mkseq(s.ant, fc :: s.suc))
      }
    Ruleresult(name, mkvtree(seq, prems, Text(name)), Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /**
   * The split rules apply exactly where the or rules do, so they reuse the or tests.
   */
  def or_split_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = or_r_test(seq, goalinfo, devinfo)
  def or_split_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = or_l_test(seq, goalinfo, devinfo)
  def or_split_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = or_r_test_arg(seq, goalinfo, devinfo, arg)
  def or_split_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = or_l_test_arg(seq, goalinfo, devinfo, arg)
  def or_split_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    or_split_rule_arg(Rightloc, "or split right")(seq, goalinfo, testres, devinfo, arg)
  def or_split_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    or_split_rule_arg(Leftloc, "or split left")(seq, goalinfo, testres, devinfo, arg)
  def or_split_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("or split right", or_pred, or_split_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def or_split_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("or split left", or_pred, or_split_l_rule_arg)(seq, goalinfo, testres, devinfo)
}
