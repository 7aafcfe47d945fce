package kiv.rule

import kiv.command.Ctxtarg
import kiv.command.ContextFct.{NamedCtxtapplyfuns, carg_xpr, ckivrule_app}
import kiv.expr._
import kiv.instantiation.{FindSubstsBasic, Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rewrite.Simpllist
import kiv.signature.DefNewSig
import kiv.simplifier.Elimrule
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.Primitive.{detdifference_eq, detunion_eq}

/**
 * Elimination lemmas have the form [phi ->] (x1 = t1 & ... & xn = tn <-> ex y. v = t & psi).
 * Applying one to a goal with instances t1', ..., tn' of the ti replaces these terms by new
 * variables x1', ..., xn', and adds v' = t' & psi' (with new variables y') to the antecedent.
 * The premises are the lemma itself (a lemma goal; its instance is kept in the rule's argument),
 * the precondition phi' (if any), and the new goal.
 */
object ElimRule {

  private def parts(lemma : Seq) : (Option[Expr], Expr, Expr) = {
    val phi = lemma.suc.head
    if (phi.impp) (Some(phi.fma1), phi.fma2.fma1, phi.fma2.fma2) else (None, phi.fma1, phi.fma2)
  }

  /**
   * The variables of an elimination lemma whose terms are given by the goal (the variable v and
   * the other variables of the ti), and the rest (the xi, the y and all others), which are
   * instantiated by new variables.
   */
  def elimdom_rest(lemma : Seq) : (List[Xov], List[Xov]) = {
    val (_, lhs, rhs) = parts(lemma)
    val xs = lhs.split_conjunction.map(_.term1.asInstanceOf[Xov])
    val ys = if (rhs.exp) rhs.vl else Nil
    val v = (if (rhs.exp) rhs.fma else rhs).split_conjunction.head.term1.asInstanceOf[Xov]
    val dom = v :: detdifference_eq(lhs.vars, v :: xs)
    val rest = detdifference_eq(detunion_eq(xs ::: ys, lemma.free), dom)
    (dom, rest)
  }

  private def elimrules(devinfo : Devinfo) : List[Elimrule] = {
    val base = devinfo.devinfobase
    orl(base.gen_localelimrules_base, Nil) :::
      orl(base.gen_elimrules(devinfo.devinfosysinfo.sysdatas.speclemmabases, false), Nil)
  }

  /**
   * The instance of the domain variables under which a term of the rule matches a term of the
   * goal, if any.
   */
  private def match_rule(rule : Elimrule, terms : List[Expr]) : Option[Substlist] = {
    val lemma = rule.elimlemmainfo.thelemma
    val (dom, _) = elimdom_rest(lemma)
    rule.elimtermlist.iterator.flatMap(t => terms.iterator.flatMap(x =>
      orl(Some(FindSubstsBasic.match_term(dom, t, x, Simpllist.null_acilist)), None))).nextOption()
  }

  private def elim_arg(rule : Elimrule, sl : Substlist) : Rulearg = {
    val linfo = rule.elimlemmainfo
    ApplyLemmaarg(if (rule.localp) None else Some((rule.elimspecname, rule.elimspecinst)), linfo.lemmaname,
                  linfo.thelemma, Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map()), false)
  }

  def apply_elim_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val terms = seq.terms_of_seq(true, false)
    if (elimrules(devinfo).exists(r => match_rule(r, terms).isDefined)) Oktestres else Notestres
  }

  def apply_elim_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if (!arg.applylemmaargp || !arg.applylemmaseq.good_as_elim_rule) fail
      val (dom, _) = elimdom_rest(arg.applylemmaseq)
      if (dom.forall(arg.applylemmainst.subst.contains)) Oktestres else Notestres
    }, Notestres)

  def apply_elim_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val lemma = arg.applylemmaseq
    val (dom, rest) = elimdom_rest(lemma)
    val Instlist(subst0, tysubst) = arg.applylemmainst
    val forbidden = seq.allvars ::: lemma.allvars ::: subst0.values.toList.flatMap(_.allvars)
    val newvs = DefNewSig.new_xov_list(rest.map(_.typesubst_xov(tysubst)), forbidden, forbidden, true)
    val theta = Instlist(dom.map(v => (v, subst0.getOrElse(v, print_error_fail(lformat("apply elim lemma: no term for ~A", v))))).toMap ++
                         rest.zip(newvs), tysubst)
    val inst = Lemma.inst_seq(lemma, theta)
    val (precond, lhs, rhs) = parts(inst)
    val eqs = lhs.split_conjunction
    val rhsbody = if (rhs.exp) rhs.fma else rhs
    // the new variables x' replace the terms t'
    val replaced = eqs.foldLeft(seq)((s, eq) => s.mapFmas(_.subst_term(eq.term2, eq.term1)))
    val main = mkseq(rhsbody :: replaced.ant, replaced.suc)
    val preconds = precond.toList.filterNot(seq.ant.contains).map(phi => mkseq(seq.ant, phi :: seq.suc))
    val tree = mkvtree(seq, lemma :: preconds ::: List(main), Text("apply elim lemma"))
    val realarg = ApplyLemmaarg(arg.applylemmaoptspecinst, arg.applylemmaname, lemma, theta, false)
    val restarg = arg.applylemmaoptspecinst match {
      case None => Ginfosrestarg(List(Goalinfo.lemma_goalinfo(arg.applylemmaname)))
      case Some((specname, instname)) =>
        Ginfosspeclemrestarg(Nil, Pllemmagoaltypeinfo(lemma, theta.to_substlist(), specname, instname, arg.applylemmaname))
    }
    Ruleresult("apply elim lemma", tree, Refineredtype, realarg, restarg, testres)
  }

  def apply_elim_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val terms = seq.terms_of_seq(true, false)
    val candidates = elimrules(devinfo).flatMap(r => match_rule(r, terms).map(sl => (r, sl)).toList)
    if (candidates.isEmpty) fail
    val names = candidates.map { case (r, _) => r.elimlemmainfo.lemmaname }
    val no = if (candidates.length == 1) 1
             else kiv.gui.OutputFunctions.print_buttonlist("apply elim lemma", "Apply which elimination lemma?", names)._1
    val (rule, sl) = candidates(no - 1)
    apply_elim_rule_arg(seq, goalinfo, testres, devinfo, elim_arg(rule, sl))
  }

  /**
   * Context menu: the elimination lemmas one of whose terms matches the selected expression.
   */
  def crule_apply_elim_lemma_test_context(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : NamedCtxtapplyfuns = {
    val (xpr, _) = carg_xpr(seq, arg)
    val entries = elimrules(devinfo).flatMap(r => match_rule(r, List(xpr)).map { sl =>
      (lformat("apply elim lemma ~A", r.elimlemmainfo.lemmaname),
       () => ckivrule_app(devinfo, "apply elim lemma", elim_arg(r, sl), Oktestres)) }.toList)
    if (entries.isEmpty) fail
    entries
  }
}
