package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp}
import kiv.expr.FormulaFct.mk_conjunction
import kiv.kivstate.Devinfo
import kiv.prog.{Asg, Assign}
import kiv.proof._
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.{fail, orl}

/**
 * The rules for a leading (parallel) assignment x1 := t1, ..., xn := tn of a box or diamond
 * formula. The old values of the assigned variables get new names x0i in the rest of the goal
 * and in the terms; the formula becomes
 *   x1 = t1' & ... & xn = tn' -> [rest]phi   (succedent), or
 *   x1 = t1' & ... & xn = tn' & [rest]phi    (antecedent),
 * where ti' is ti with the old names.
 */
object AssignRule {

  private def assignments(phi : Expr) : Option[List[Assign]] =
    if (!phi.WPFmap) None
    else orl({
      val stm = phi.leading_seq_stm_phi
      if (stm.parasgp && stm.assignlist1.nonEmpty && stm.assignlist1.forall(a => a.asgp && a.term.exprp))
        Some(stm.assignlist1)
      else None
    }, None)

  /**
   * The formula starts with an executable assignment.
   */
  def dl_assign_test_phi(phi : Expr) : Boolean = assignments(phi).isDefined

  /**
   * With a heap the assignments to variables of a heap sort (a sort with congruence operations,
   * congsorts) are executed only when the new value does not refer to the heap itself or the
   * heap is not described by atoms of the antecedent (antaps); otherwise the heap rules apply.
   */
  def heap_dl_assign_test_phi(phi : Expr, antaps : List[Expr], congsorts : List[TyCo]) : Boolean =
    assignments(phi).exists(_.forall { a =>
      val x = a.vari
      val heapp = x.typ.tyapp && congsorts.contains(x.typ.tyco)
      !heapp || !a.term.asInstanceOf[Expr].free.contains(x) || !antaps.exists(_.free.contains(x))
    })

  private def assign_modify(leftp : Boolean)(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[(Expr, List[Xov], List[Xov])] = {
    val asgs = assignments(phi).getOrElse(fail)
    val vars = asgs.map(_.vari)
    val terms = asgs.map(_.term.asInstanceOf[Expr])
    val rest = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
    val used = restseq.free ::: terms.flatMap(_.free)
    val critvars = vars.filter(used.contains)
    val allvars = restseq.allvars ::: phi.allvars
    val newvars = critvars.foldLeft(List[Xov]()) { (acc, x) =>
      acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, x.flexiblep, allvars ::: acc, allvars ::: acc, true, false) }
    val newterms = if (critvars.isEmpty) terms else terms.map(_.subst(critvars, newvars, true, false))
    val eqs = mk_conjunction(vars.zip(newterms).map { case (x, t) => mkeq(x, t) })
    val newphi = if (leftp) mkcon(eqs, rest) else mkimp(eqs, rest)
    List((newphi, critvars, newvars))
  }

  private def assign_pred(phi : Expr, devinfo : Devinfo) : Boolean = dl_assign_test_phi(phi)

  private def heap_assign_pred(phi : Expr, devinfo : Devinfo) : Boolean = {
    val congsorts = kiv.heuristic.HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
    heap_dl_assign_test_phi(phi, Nil, congsorts)
  }

  def dl_assign_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_rule_rename_arg(Rightloc, "assign right", assign_modify(false))(seq, goalinfo, testres, devinfo, arg)
  def dl_assign_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    RuleGenerator.gen_rule_rename_arg(Leftloc, "assign left", assign_modify(true))(seq, goalinfo, testres, devinfo, arg)

  def dl_assign_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("assign right", assign_pred, dl_assign_r_rule_arg)(seq, goalinfo, testres, devinfo)
  def dl_assign_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("assign left", assign_pred, dl_assign_l_rule_arg)(seq, goalinfo, testres, devinfo)

  def dl_assign_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(assign_pred)(seq, goalinfo, devinfo)
  def dl_assign_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(assign_pred)(seq, goalinfo, devinfo)
  def dl_assign_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(assign_pred)(seq, goalinfo, devinfo, arg)
  def dl_assign_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(assign_pred)(seq, goalinfo, devinfo, arg)

  def heap_dl_assign_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_right(heap_assign_pred)(seq, goalinfo, devinfo)
  def heap_dl_assign_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = RuleGenerator.gen_test_left(heap_assign_pred)(seq, goalinfo, devinfo)
  def heap_dl_assign_r_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(heap_assign_pred)(seq, goalinfo, devinfo, arg)
  def heap_dl_assign_l_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(heap_assign_pred)(seq, goalinfo, devinfo, arg)
}
