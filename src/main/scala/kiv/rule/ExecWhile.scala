package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.mkneg
import kiv.kivstate.Devinfo
import kiv.prog.ProgConstrs
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl}

/**
 * Symbolic execution of loops:
 *  - execute while: a leading while loop of a succedent formula whose test the simplifier
 *    decides: if it shows b, one iteration is executed ([a; while b do a; rest]phi), if it shows
 *    not b, the loop is dropped ([rest]phi);
 *  - execute loop: an antecedent formula and a succedent formula that start with the same counting
 *    loop (loop a times t; the heuristic "execute loop" expects one) are unwound together, one
 *    iteration each (if t /= 0 then a; loop a times t -1), so that the bodies can be executed side by side.
 */
object ExecWhile {

  private def leading_stm(phi : Expr) : Option[PExpr] =
    if (!phi.WPFmap) None else orl(Some(phi.leading_seq_stm_phi), None)

  private def leading_while(phi : Expr) : Option[PExpr] = leading_stm(phi).filter(s => s.whilep && s.bxp.exprp)

  private def with_stm(phi : Expr, stm : Option[PExpr]) : Expr = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(stm)

  /* ------------------------- execute while ------------------------- */

  private def exec_pos(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    leading_while(phi) match {
      case None => Notestres
      case Some(stm) => RuleGenerator.logic_test_uniform(stm.bxp.asInstanceOf[Expr], seq, goalinfo, devinfo, true)
    }

  private def exec_neg(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    leading_while(phi) match {
      case None => Notestres
      case Some(stm) => RuleGenerator.logic_test_uniform(mkneg(stm.bxp.asInstanceOf[Expr]), seq, goalinfo, devinfo, true)
    }

  private def exec_pred(phi : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val pos = orl(exec_pos(phi, seq, goalinfo, devinfo), Notestres)
    if (pos != Notestres) pos else exec_neg(phi, seq, goalinfo, devinfo)
  }

  def exec_while_rule_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right_testres(exec_pred)(seq, goalinfo, devinfo)

  def exec_while_rule_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right_testres(exec_pred)(seq, goalinfo, devinfo, arg)

  def exec_while_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(Rightloc, arg)
    val phi = seq.select_fpos(fpos)
    val stm = leading_while(phi).getOrElse(fail)
    val postest = orl(exec_pos(phi, seq, goalinfo, devinfo), Notestres)
    val (newphi, realtestres) =
      if (postest != Notestres) (with_stm(phi, Some(ProgConstrs.mkcomp(stm.prog, stm))), postest)
      else {
        val negtest = exec_neg(phi, seq, goalinfo, devinfo)
        if (negtest == Notestres) fail
        (with_stm(phi, None), negtest)
      }
    val prem = seq.repl(fpos, newphi)
    Ruleresult("execute while", mkvtree(seq, List(prem), Text("execute while")), Refineredtype,
               Fmaposarg(fpos), Fmaposrestarg(fpos), realtestres)
  }

  def exec_while_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right_testres("execute while", exec_pred, exec_while_rule_arg)(seq, goalinfo, testres, devinfo)

  /* ------------------------- execute loop ------------------------- */

  /**
   * One iteration of the leading counting loop unwound (when the count is not 0).
   */
  private def unwind(phi : Expr) : Expr = {
    val stm = leading_stm(phi).getOrElse(fail)
    val pred = kiv.expr.ExprConstrs.mkap(kiv.signature.GlobalSig.nat_ppred_op, List(stm.cxp))
    val nonzero = mkneg(kiv.expr.Exprfuns.mkeq(stm.cxp, kiv.signature.GlobalSig.nat_zero.toInstOp))
    with_stm(phi, Some(ProgConstrs.mkif(nonzero, ProgConstrs.mkcomp(stm.prog, ProgConstrs.mkloop(stm.prog, pred)), None)))
  }

  /**
   * The antecedent formula phiant and the succedent formula phisuc start with the same loop, and
   * the loop's variables are not constrained by the side formulas plant (which would get lost
   * when the loop formula is weakened afterwards).
   */
  def strong_execute_loop_test(seq : Seq, fmas : (Expr, Expr), plant : List[Expr], goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val (phiant, phisuc) = fmas
    (leading_stm(phiant), leading_stm(phisuc)) match {
      case (Some(s1), Some(s2)) if s1.loopp && s1 == s2 && (phiant.boxp || !phisuc.boxp) =>
        val changed = s1.asgv
        if (plant.exists(_.free.exists(changed.contains))) Notestres else Oktestres
      case _ => Notestres
    }
  }

  private def pairs(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : List[(Int, Int)] =
    for {
      (a, i) <- seq.ant.zipWithIndex
      (s, j) <- seq.suc.zipWithIndex
      if orl(strong_execute_loop_test(seq, (a, s), Nil, goalinfo, devinfo) != Notestres, false)
    } yield (i + 1, j + 1)

  def execute_loop_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (goalinfo.goaltype == Maingoaltype && pairs(seq, goalinfo, devinfo).nonEmpty) Oktestres else Notestres

  def execute_loop_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if (!arg.fmaposlistargp) fail
      val List(p1, p2) = arg.thefmaposlist
      if (!p1.theloc.leftlocp || !p2.theloc.rightlocp) fail
      strong_execute_loop_test(seq, (seq.select_fpos(p1), seq.select_fpos(p2)), Nil, goalinfo, devinfo)
    }, Notestres)

  def execute_loop_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val List(p1, p2) = arg.thefmaposlist
    val phiant = seq.select_fpos(p1)
    val phisuc = seq.select_fpos(p2)
    val s1 = seq.repl(p1, unwind(phiant))
    val prem = s1.repl(p2, unwind(phisuc))
    Ruleresult("execute loop", mkvtree(seq, List(prem), Text("execute loop")), Refineredtype,
               Fmaposlistarg(List(p1, p2)), Fmaposlistrestarg(List(p1, p2)), testres)
  }

  def execute_loop_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val ps = pairs(seq, goalinfo, devinfo)
    if (ps.isEmpty) fail
    val (i, j) = ps.head
    execute_loop_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(Fmapos(Leftloc, i), Fmapos(Rightloc, j))))
  }
}
