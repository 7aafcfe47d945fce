package kiv.rule

import kiv.expr._
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction}
import kiv.gui.OutputFunctions
import kiv.heuristic.Heuinteractivetype
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.ListFct

/**
 * Applying lemmas (theorems of the current unit or of used specifications) to a goal.
 *
 * For a lemma Gamma' |- Delta' and an instance theta the goal Gamma |- Delta is reduced to
 *  1. the lemma Gamma' |- Delta' itself (closed by the lemma, a lemma goal; theta is kept in the
 *     rule's argument),
 *  2. Gamma |- phi, Delta for every precondition phi of Gamma'theta not in Gamma (or one goal with
 *     their conjunction), and
 *  3. psi, Gamma |- Delta for every conclusion psi of Delta'theta not in Delta (or one goal with
 *     their disjunction).
 * This is sound: from 2 and 1 follows Gamma |- Delta'theta, Delta, and 3 cuts the conclusions.
 */
object Lemma {

  /* ------------------------- building the tree ------------------------- */

  def inst_seq(lemma : Seq, theta : Instlist) : Seq = theta match {
    case Instlist(subst, tysubst) =>
      if (subst.isEmpty && tysubst.isEmpty) lemma
      else mkseq(Inst.inst_exprlist(lemma.ant, subst, tysubst, true, false),
                 Inst.inst_exprlist(lemma.suc, subst, tysubst, true, false))
  }

  /**
   * The tree of the lemma application described above. addprecondsp: the preconditions are also
   * assumed in the goals of the conclusions. hyp_pos: position of the induction hypothesis in the
   * antecedent, which is left out of the precondition goals. conjp: one goal for all preconditions
   * (their conjunction) and one for all conclusions (their disjunction).
   */
  def apply_lemma(seq : Seq, goalinfo : Goalinfo, lemma : Seq, theta : Instlist, addprecondsp : Boolean,
                  specname : String, instname : String, lemmaname : String,
                  hyp_pos : Option[Int], conjp : Boolean) : Tree = {
    val inst = inst_seq(lemma, theta)
    val gamma = seq.ant
    val delta = seq.suc
    val sidegamma = hyp_pos match {
      case Some(pos) if 0 < pos && pos <= gamma.length => ListFct.remove_element(pos, gamma)
      case _ => gamma
    }
    val preconds = inst.ant.filterNot(gamma.contains)
    val concls = inst.suc.filterNot(delta.contains)
    val precond_goals =
      if (preconds.isEmpty) Nil
      else if (conjp) List(mkseq(sidegamma, mk_conjunction(preconds) :: delta))
      else preconds.map(phi => mkseq(sidegamma, phi :: delta))
    val assumed = if (addprecondsp) preconds else Nil
    val concl_goals =
      if (concls.isEmpty) Nil
      else if (conjp) List(mkseq(mk_disjunction(concls) :: assumed ::: gamma, delta))
      else concls.map(psi => mkseq(psi :: assumed ::: gamma, delta))
    val name =
      if (specname == "" && instname == "") lformat("apply lemma ~A", lemmaname)
      else lformat("apply lemma ~A from ~A ~A", lemmaname, specname, instname)
    mkvtree(seq, lemma :: precond_goals ::: concl_goals, Text(name))
  }

  /* ------------------------- finding substitutions ------------------------- */

  /**
   * Substitutions for the variables fvars of the lemma that match the lemma against the goal,
   * best first; the flag says whether the first one closes the goal. With completep only complete
   * substitutions are returned.
   */
  def match_apply_lemma_subst_both(seq : Seq, lemmaname : String, lemma : Seq, goalinfo : Goalinfo,
                                   sysinfo : Systeminfo, fvars : List[Xov], completep : Boolean) : (List[Substlist], Boolean) = {
    val simpstuff = sysinfo.sysdatas.datasimp
    val results = seq.find_lemma_substitutions(lemma, None, simpstuff, sysinfo.sysoptions, simpstuff.deasyrules, Heuinteractivetype)
    val good = if (completep) results.filter(_.substrescompletep) else results
    val substs = good.map { res =>
      val sl = res.substreslist
      val pairs = sl.suvarlist.zip(sl.sutermlist).filter(p => fvars.contains(p._1))
      Substlist(pairs.map(_._1), pairs.map(_._2))
    }.distinct
    val closingp = good.nonEmpty && good.head.substresperfectp && good.head.substrescompletep
    (substs, closingp)
  }

  def substlist_to_instlist(sl : Substlist) : Instlist = Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map())

  /* ------------------------- lemmas and arguments ------------------------- */

  private def lemma_of_arg(devinfo : Devinfo, arg : Rulearg) : Seq =
    if (arg.applylemmaoptspecinst.isEmpty) devinfo.devinfobase.theseqlemmas.get_lemma(arg.applylemmaname).thelemma
    else arg.applylemmaseq

  /**
   * The lemma argument is usable: the lemma exists (in the current unit, or given with its
   * specification) and the instance fits the types of the lemma's variables. With checkcyclep
   * the lemma may not be the theorem being proved.
   */
  def apply_lemma_test_arg_h(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg, checkcyclep : Boolean) : Testresult =
    orl({
      if (!arg.applylemmaargp) fail
      if (checkcyclep && arg.applylemmaoptspecinst.isEmpty && arg.applylemmaname == devinfo.devinfosysinfo.proofname) fail
      val lemma = lemma_of_arg(devinfo, arg)
      val Instlist(subst, tysubst) = arg.applylemmainst
      val lemvars = lemma.free
      if (subst.forall { case (v, t) => lemvars.contains(v) && v.typ.tysubst(tysubst) == t.typ }) Oktestres
      else Notestres
    }, Notestres)

  /**
   * The lemmas the user may apply: the theorems of the current unit but the one being proved
   * (sorted by name), then those of the used specifications (sorted by specification and name)
   * with their specification and instance; each with the text that offers it.
   */
  def lemma_choices(devinfo : Devinfo) : List[(Lemmainfo0, Option[(String, String)], String)] = {
    val proofname = devinfo.devinfosysinfo.proofname
    val own = devinfo.devinfobase.theseqlemmas.filter(_.lemmaname != proofname).sortBy(_.lemmaname)
    val specs = devinfo.devinfosysinfo.sysdatas.speclemmabases.sortBy(_.speclbname)
    own.map(l => (l, None, l.lemmaname)) :::
      (for (sb <- specs; ib <- sb.speclbbases; l <- ib.instlbbase.theseqlemmas.sortBy(_.lemmaname))
       yield (l, Some((sb.speclbname, ib.instlbname)),
              if (ib.instlbname == "" || ib.instlbname == sb.speclbname) lformat("~A (~A)", l.lemmaname, sb.speclbname)
              else lformat("~A (~A ~A)", l.lemmaname, sb.speclbname, ib.instlbname)))
  }

  def apply_lemma_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (lemma_choices(devinfo).nonEmpty) Oktestres
    else Notestres

  def apply_lemma_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    apply_lemma_test_arg_h(seq, goalinfo, devinfo, arg, true)

  /**
   * Asks the user for the lemma's instance (with suggestions computed by matching) unless the
   * argument gives one.
   */
  private def complete_instance(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, lemma : Seq, lemmaname : String,
                                theta : Instlist, indlemp : Option[(List[Expr], Expr, Xov, List[Xov])]) : Instlist = {
    val Instlist(subst, tysubst) = theta
    val lemvars = lemma.free.filterNot(subst.contains)
    if (lemvars.isEmpty) theta
    else {
      val sysinfo = devinfo.devinfosysinfo
      val (substs, closingp) = orl(match_apply_lemma_subst_both(seq, lemmaname, lemma, goalinfo, sysinfo, lemvars, false), (Nil, false))
      val sl =
        if (closingp && indlemp.isEmpty) substs.head
        else RuleIO.get_match_lemma_input_print_used_substs(lemmaname, lemvars, substs, lemma, indlemp, seq.free, Nil,
                                                            devinfo.get_unitinfo.unitinfocursig)
      Instlist(subst ++ sl.suvarlist.zip(sl.sutermlist), tysubst)
    }
  }

  private def lemma_restarg(arg : Rulearg, lemma : Seq, theta : Instlist) : Rulerestarg =
    arg.applylemmaoptspecinst match {
      case None => Ginfosrestarg(List(Goalinfo.lemma_goalinfo(arg.applylemmaname)))
      case Some((specname, instname)) =>
        Ginfosspeclemrestarg(Nil, Pllemmagoaltypeinfo(lemma, theta.to_substlist(), specname, instname, arg.applylemmaname))
    }

  def apply_lemma_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val lemma = lemma_of_arg(devinfo, arg)
    val theta = complete_instance(seq, goalinfo, devinfo, lemma, arg.applylemmaname, arg.applylemmainst, None)
    val (specname, instname) = arg.applylemmaoptspecinst.getOrElse(("", ""))
    val hyp_pos = if (goalinfo.indhypp) Some(seq.get_indhyppos(goalinfo)) else None
    val tree = apply_lemma(seq, goalinfo, lemma, theta, arg.applylemmaaddprecondsp, specname, instname,
                           arg.applylemmaname, hyp_pos, false)
    val realarg = ApplyLemmaarg(arg.applylemmaoptspecinst, arg.applylemmaname, lemma, theta, arg.applylemmaaddprecondsp)
    Ruleresult("apply lemma", tree, Refineredtype, realarg, lemma_restarg(arg, lemma, theta), testres)
  }

  def apply_lemma_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val choices = lemma_choices(devinfo)
    if (choices.isEmpty) fail
    val (no, _) = OutputFunctions.print_buttonlist("apply lemma", "Apply which lemma?", choices.map(_._3))
    val (linfo, optspecinst, _) = choices(no - 1)
    apply_lemma_rule_arg(seq, goalinfo, testres, devinfo,
                         ApplyLemmaarg(optspecinst, linfo.lemmaname, linfo.thelemma, Instlist(Map(), Map()), false))
  }

  /* ------------------------- induction lemmas ------------------------- */

  def apply_induction_lemma_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    if (goalinfo.goaltype == Maingoaltype &&
        InductionRule.find_induction_lemmas(devinfo.devinfobase, devinfo.devinfosysinfo.sysdatas.speclemmabases,
                                            devinfo.devinfosysinfo).nonEmpty) Oktestres
    else Notestres

  def apply_induction_lemma_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if (apply_lemma_test_arg_h(seq, goalinfo, devinfo, arg, true) != Oktestres) fail
      if (lemma_of_arg(devinfo, arg).indlem_content.isEmpty) Notestres else Oktestres
    }, Notestres)

  /**
   * Applies an induction lemma like a lemma; its induction variable is not asked for.
   */
  def apply_induction_lemma_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val lemma = lemma_of_arg(devinfo, arg)
    val indlemp = lemma.indlem_content
    if (indlemp.isEmpty) print_error_fail(lformat("~A is not an induction lemma.", arg.applylemmaname))
    val theta = complete_instance(seq, goalinfo, devinfo, lemma, arg.applylemmaname, arg.applylemmainst, indlemp)
    val (specname, instname) = arg.applylemmaoptspecinst.getOrElse(("", ""))
    val tree = apply_lemma(seq, goalinfo, lemma, theta, false, specname, instname, arg.applylemmaname, None, false)
    val realarg = ApplyLemmaarg(arg.applylemmaoptspecinst, arg.applylemmaname, lemma, theta, false)
    Ruleresult("induction", tree, Refineredtype, realarg, lemma_restarg(arg, lemma, theta), testres)
  }
}
