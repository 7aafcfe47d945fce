package kiv.heuristic

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rewrite.Simpllist
import kiv.rule._
import kiv.simplifier.UnfoldLemmaEntry
import kiv.spec.{AnyDefOp, SplitSpec}
import kiv.util.Basicfuns.{fail, orl, print_error_fail}

/**
 * Unfolding of a recursively defined operation (predicate logic): an application f(t1, ..., tn)
 * is replaced by the right sides of the defining lemmas of f (the unfold table of the unit,
 * Datas.unfoldlemmas) whose left sides match it. With one applicable lemma the term is
 * rewritten; with several, one premise per lemma is created whose antecedent holds the lemma's
 * conditions, plus the premise that one of the conditions holds. The lemmas come first (lemma
 * goals).
 */
object PLUnfold {

  /** One applicable defining lemma: its name, where it is (spec, instance), its instance and its sides. */
  private case class Unfolding(lemmaname: String, optspecinst: Option[(String, String)], lemma: Seq,
                               theta: Instlist, conds: List[Expr], rhs: Expr)

  private def entry_of(devinfo: Devinfo, t: Expr): Option[((AnyDefOp, Int), UnfoldLemmaEntry)] =
    orl(() => {
      val (dop, args) = SplitSpec.opargs(t)
      val key = (dop, args.length)
      devinfo.devinfosysinfo.sysdatas.unfoldlemmas.get(key).map(e => (key, e))
    }, () => None)

  private def base_of(devinfo: Devinfo, entry: UnfoldLemmaEntry): Lemmabase =
    if (entry.specname == "") devinfo.devinfobase
    else devinfo.devinfosysinfo.sysdatas.speclemmabases.get_speclemmabase(entry.specname, entry.instname)

  /** The defining lemmas of the entry whose left side matches t, instantiated. */
  private def unfoldings(devinfo: Devinfo, t: Expr, entry: UnfoldLemmaEntry): List[Unfolding] = {
    val base = base_of(devinfo, entry)
    val optspecinst = if (entry.specname == "") None else Some((entry.specname, entry.instname))
    entry.lemmanames.flatMap(name => orl(() => {
      val lemma = base.theseqlemmas.get_lemma(name).thelemma
      val sl = Rewritelemma.match_lhs(lemma, false, t)
      val theta = Instlist(sl.suvarlist.zip(sl.sutermlist).toMap, Map())
      val inst = Lemma.inst_seq(lemma, theta)
      val (_, r) = Rewritelemma.rewrite_sides(inst)
      List(Unfolding(name, optspecinst, lemma, theta, inst.ant, r))
    }, () => Nil))
  }

  private def lemma_goalinfo(u: Unfolding): Goalinfo = u.optspecinst match {
    case None => Goalinfo.lemma_goalinfo(u.lemmaname)
    case Some((specname, instname)) =>
      Goalinfo.default_goalinfo.setGoaltype(Speclemmagoaltype).
        setGoaltypeinfo(Pllemmagoaltypeinfo(u.lemma, u.theta.to_substlist(), specname, instname, u.lemmaname))
  }

  /** All subterms (including e itself) of e, outside of programs, without duplicates. */
  private def subterms(e: Expr): List[Expr] = {
    def rec(x: Expr, acc: List[Expr]): List[Expr] = {
      val acc1 = if (x.termp && !acc.contains(x)) x :: acc else acc
      x.subexprs.foldLeft(acc1)((a, s) => rec(s, a))
    }
    rec(e, Nil).reverse
  }

  private def seq_terms(seq: Seq): List[Expr] = (seq.ant ::: seq.suc).flatMap(subterms).distinct

  /** The applications of the operation key in e. */
  private def calls_of(key: (AnyDefOp, Int), e: Expr): List[Expr] =
    subterms(e).filter(x => x.app && orl(() => { val (dop, args) = SplitSpec.opargs(x); (dop, args.length) == key }, () => false))

  /* ------------------------- the rule ------------------------- */

  private def unfold(seq: Seq, testres: Testresult, devinfo: Devinfo, t: Expr): Ruleresult = {
    val (_, entry) = entry_of(devinfo, t).getOrElse(print_error_fail(lformat("unfold: ~A has no unfold lemmas.", t)))
    val us = unfoldings(devinfo, t, entry)
    if (us.isEmpty) print_error_fail(lformat("unfold: no unfold lemma matches ~A.", t))
    val lemmas = us.map(_.lemma)
    // a lemma whose conditions all hold in the antecedent decides the unfolding
    val premises = us.find(u => u.conds.forall(seq.ant.contains)) match {
      case Some(u) => List(seq.mapFmas(_.subst_term(t, u.rhs)))
      case None =>
        val cases = us.map(u => mkseq(u.conds.filterNot(seq.ant.contains) ::: seq.ant.map(_.subst_term(t, u.rhs)),
                                      seq.suc.map(_.subst_term(t, u.rhs))))
        val complete = mkseq(seq.ant, FormulaFct.mk_disjunction(us.map(u => FormulaFct.mk_conjunction(u.conds))) :: seq.suc)
        cases :+ complete
    }
    val tree = mkvtree(seq, lemmas ::: premises, Text("unfold"))
    Ruleresult("unfold", tree, Refineredtype, Termarg(t), PLUnfoldrestarg(t, us.map(lemma_goalinfo)), testres)
  }

  def unfold_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq_terms(seq).exists(t => t.app && entry_of(devinfo, t).nonEmpty)) Oktestres else Notestres

  def unfold_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    orl(() => {
      val t = arg.theterm
      entry_of(devinfo, t) match {
        case Some((_, entry)) if unfoldings(devinfo, t, entry).nonEmpty => Oktestres
        case _ => Notestres
      }
    }, () => Notestres)

  def unfold_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    unfold(seq, testres, devinfo, arg.theterm)

  /** Interactively: the term is chosen among the unfoldable terms of the goal. */
  def unfold_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val candidates = seq_terms(seq).filter(t => t.app && entry_of(devinfo, t).exists(e => unfoldings(devinfo, t, e._2).nonEmpty))
    if (candidates.isEmpty) fail
    val (no, _) = kiv.gui.OutputFunctions.print_buttonlist("unfold", "Unfold which term?",
                                                            candidates.map(kiv.printer.Prettyprint.xpp(_)))
    unfold(seq, testres, devinfo, candidates(no - 1))
  }

  /* ------------------------- the heuristic ------------------------- */

  /**
   * The right side of an unfolding, with the tests of its conditionals decided by the
   * antecedent where possible.
   */
  private def simplify_by_ant(e: Expr, ant: List[Expr]): Expr =
    if (e.itep) {
      val c = e.fma1
      if (ant.contains(c)) simplify_by_ant(e.fma2, ant)
      else if (ant.contains(c.negate) || (c.eqp && ant.exists(a => a.negp && a.fma.eqp && a.fma.term1 == c.term2 && a.fma.term2 == c.term1)))
        simplify_by_ant(e.fma3, ant)
      else if (c.eqp && ant.exists(a => a.eqp && a.term1 == c.term2 && a.term2 == c.term1)) simplify_by_ant(e.fma2, ant)
      else e
    } else e

  /** The unique unfolding of t whose conditions hold in the antecedent. */
  private def determined(devinfo: Devinfo, t: Expr, entry: UnfoldLemmaEntry, ant: List[Expr]): Option[Unfolding] =
    unfoldings(devinfo, t, entry).filter(u => u.conds.forall(ant.contains)) match {
      case List(u) => Some(u)
      case _ => None
    }

  /** Unfolding t again and again ends without recursive calls (at most depth steps). */
  private def concrete(devinfo: Devinfo, key: (AnyDefOp, Int), t: Expr, entry: UnfoldLemmaEntry, ant: List[Expr], depth: Int): Boolean =
    depth > 0 && (determined(devinfo, t, entry, ant) match {
      case Some(u) => calls_of(key, u.rhs).forall(c => concrete(devinfo, key, c, entry, ant, depth - 1))
      case None => false
    })

  /**
   * The term of the goal to unfold and why: "nonrec" (the operation is not recursive), "norec"
   * (the unfolding decided by the antecedent has no recursive call), "recinseq" (a recursive call
   * of the unfolding occurs in the goal already), "concrete" (the arguments are concrete:
   * repeated unfolding ends without recursive calls), "any" (some lemma matches; only with
   * anyp). nonrecp enables the first two reasons, recinseqp and concretep the next two.
   */
  def h_plunfold_h(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, nonrecp: Boolean, recinseqp: Boolean,
                   concretep: Boolean, anyp: Boolean): Option[(Expr, String)] = {
    val terms = seq_terms(seq)
    val candidates = terms.filter(_.app).flatMap(t => entry_of(devinfo, t).toList.map { case (key, e) => (t, key, e) })
    def reason(t: Expr, key: (AnyDefOp, Int), entry: UnfoldLemmaEntry): Option[String] = {
      val us = unfoldings(devinfo, t, entry)
      if (us.isEmpty) None
      else {
        val det = determined(devinfo, t, entry, seq.ant)
        if (nonrecp && !entry.calledops.contains(key._1)) Some("nonrec")
        else if (nonrecp && det.exists(u => calls_of(key, simplify_by_ant(u.rhs, seq.ant)).isEmpty) &&
                 det.exists(u => calls_of(key, u.rhs).nonEmpty)) Some("norec")
        else if (recinseqp && det.exists(u => calls_of(key, u.rhs).exists(c => c != t && terms.contains(c)))) Some("recinseq")
        else if (concretep && concrete(devinfo, key, t, entry, seq.ant, 50)) Some("concrete")
        else if (anyp) Some("any")
        else None
      }
    }
    candidates.iterator.map { case (t, key, e) => reason(t, key, e).map(r => (t, r)) }.collectFirst { case Some(x) => x }
  }

  def h_plunfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = goalinfo.goaltype match {
    case Maingoaltype =>
      h_plunfold_h(seq, goalinfo, devinfo, true, true, true, false) match {
        case Some((t, _)) =>
          HeuristicSwitch.heu_switch("unfold", Some(Termarg(t)), Some(Oktestres), "PLUnfold", seq, goalinfo, devinfo)
        case None => fail
      }
    case _ => fail
  }
}
