package kiv.rule

import kiv.communication.{FormulaValidator, InputValidator}
import kiv.expr.{Ap, Expr, InstOp, Xov}
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.proof.{Goalinfo, Seq}
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo, PLSimplifier, SeqWithFeatures}
import kiv.spec.Gen
import kiv.util.Basicfuns.{fail, orl, print_info}

import scala.collection.immutable.Queue

/**
 * The counterexample finder (Strategy > Counter Example): searches values of the free variables
 * of generated sorts that make the current goal false. The goal is split by constructor cuts (a
 * variable becomes each of the constructor terms of its sort, with new variables for the
 * arguments, see ConstructorCutFct.mk_constructor_cut) and each case is simplified with the
 * simplifier rules of the unit and the recursive definitions among the axioms (axioms f(..., c(...),
 * ...) = t, see ConstructorCutFctSeq.get_defined_sym_of_recursive_ax); the cases are searched
 * breadth first, so the smallest values come first. The ground formulas the simplifier leaves are
 * evaluated with the constructor terms taken as distinct values: a case they make true (an
 * antecedent formula false or a succedent formula true) is closed. A case that is not closed and
 * that has no free variable of a generated sort (or of an instance of one) left is a counterexample:
 * the values found make the goal false.
 * The proof is not changed; the result is shown.
 */
object CounterexampleRule {

  /** The most constructor cuts on one branch (the values searched with finite sets). */
  val max_cuts = 4
  /** The most goals simplified (the values searched with infinite sets). */
  val max_goals = 200

  /** A goal of the search: the sequent, the values of the goal's variables so far, the cuts made. */
  private case class Cntexgoal(seq: Seq, values: List[(Xov, Expr)], cuts: Int)

  private def gens_of(devinfo: Devinfo): List[Gen] =
    (devinfo.devinfosysinfo.sysdatas.speclemmabases.get_all_gens_from_specbases ::: devinfo.devinfobase.get_all_gens_from_base).distinct

  private def generatedp(x: Xov, gens: List[Gen]): Boolean = gens.exists(_.gensortlist.exists(_.match_type(x.typ).isDefined))

  /** The recursive definitions among the axioms of the unit and of the specifications it uses. */
  private def recursive_definitions(devinfo: Devinfo, gens: List[Gen]): List[Seq] = {
    val sysinfo = devinfo.devinfosysinfo
    val axioms = (devinfo.devinfobase.thelemmas ::: sysinfo.sysdatas.speclemmabases.get_all_lemmas_from_specbases)
      .filter((l: Lemmainfo0) => l.is_axiom && l.lemmagoal.seqgoalp).map(_.lemmagoal.goalseq)
    val topsig = sysinfo.sysdatas.dataspec.specsignature
    val genpairs = gens.map(g => (g.genconstlist.map(op => InstOp(op, op.typ)), g.genfctlist.map(op => InstOp(op, op.typ))))
    axioms.filter(ax => genpairs.exists(gp => orl(ax.get_defined_sym_of_recursive_ax(topsig, gp).nonEmpty, false))).distinct
  }

  /** The unit's simplifier data with the recursive definitions added as simplifier rules. */
  private def simpstuff_with_definitions(devinfo: Devinfo, gens: List[Gen]): Datasimpstuff = {
    val datas = devinfo.devinfosysinfo.sysdatas
    val current = datas.datacurrentsimps ::: datas.datacurrentlocsimps.map(_.convertlocaltoglobalsimp)
    val defs = recursive_definitions(devinfo, gens).filterNot(sq => current.exists(_.seq == sq)).map(SeqWithFeatures(_, List("s")))
    if (defs.isEmpty) datas.datasimp
    else datas.datasimp.copy(dsimplist = datas.datasimp.dsimplist.regenerate_all_simplify_rules(defs, Nil, current ::: defs))
  }

  /** e is built from constructors of gens alone (a constructor term, no variables). */
  private def constructor_termp(e: Expr, gens: List[Gen]): Boolean = {
    def constrp(f: Expr): Boolean = f.instopp && gens.exists(g => (g.genconstlist ::: g.genfctlist).contains(f.rawop))
    e match {
      case Ap(f, args) => constrp(f) && args.forall(constructor_termp(_, gens))
      case _ => constrp(e)
    }
  }

  /**
   * The truth value of a formula of equations between constructor terms, the constructor terms
   * taken as distinct values (equal only if they are the same term); None for other formulas.
   */
  private def constructor_value(phi: Expr, gens: List[Gen]): Option[Boolean] = {
    def value(psi: Expr): Option[Boolean] = constructor_value(psi, gens)
    if (phi.truep) Some(true)
    else if (phi.falsep) Some(false)
    else if (phi.eqp) {
      if (constructor_termp(phi.term1, gens) && constructor_termp(phi.term2, gens)) Some(phi.term1 == phi.term2) else None
    }
    else if (phi.negp) value(phi.fma).map(!_)
    else if (phi.conp) value(phi.fma1).zip(value(phi.fma2)).map { case (a, b) => a && b }
    else if (phi.disp) value(phi.fma1).zip(value(phi.fma2)).map { case (a, b) => a || b }
    else if (phi.impp) value(phi.fma1).zip(value(phi.fma2)).map { case (a, b) => !a || b }
    else if (phi.equivp) value(phi.fma1).zip(value(phi.fma2)).map { case (a, b) => a == b }
    else None
  }

  /** The smallest value of a generated sort (or an instance of one): one of its constants, if it has one. */
  private def smallest_value(x: Xov, gens: List[Gen]): Option[Expr] =
    (for { g <- gens; sort <- g.gensortlist; (tvs, tys) <- sort.match_type(x.typ).toList; op <- g.genconstlist
           if op.typ.tysubst(tvs.zip(tys).toMap) == x.typ } yield InstOp(op, x.typ)).headOption

  /**
   * Searches a counterexample for seq with the assumptions fmas: the values of the goal's variables
   * and the simplified goal they give, or None (within the bounds).
   */
  def search_counterexample(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, fmas: List[Expr],
                            abstractionp: Boolean, infinitesetsp: Boolean): Option[(List[(Xov, Expr)], Seq)] = {
    val gens = gens_of(devinfo)
    val simpstuff = simpstuff_with_definitions(devinfo, gens)
    val fwinfo = Forwardsimpinfo(simpstuff.forwardrules, Nil)
    val start = Seq(fmas ::: seq.ant, seq.suc)
    // without abstraction a counterexample gives every variable a value: no free variable is left
    def counterexamplep(sq: Seq): Boolean = !sq.free.exists(generatedp(_, gens)) && (abstractionp || sq.free.isEmpty)
    // the ground formulas left make the case true: no counterexample in it
    def closedp(sq: Seq): Boolean =
      sq.ant.exists(constructor_value(_, gens).contains(false)) || sq.suc.exists(constructor_value(_, gens).contains(true))
    def loop(queue: Queue[Cntexgoal], examined: Int): Option[(List[(Xov, Expr)], Seq)] =
      if (queue.isEmpty || (infinitesetsp && examined >= max_goals)) None
      else {
        val (goal, rest) = queue.dequeue
        PLSimplifier.strong_simplify_seq(goal.seq, simpstuff, fwinfo, vareqsp = false)._1 match {
          case None => loop(rest, examined + 1)
          case Some(sq) if closedp(sq) => loop(rest, examined + 1)
          case Some(sq) if counterexamplep(sq) => Some((goal.values, sq))
          case Some(sq) =>
            sq.free.find(generatedp(_, gens)) match {
              case Some(x) if infinitesetsp || goal.cuts < max_cuts =>
                // the new variables must also differ from the variables of the values recorded so far
                val avoid = Seq(sq.ant, sq.suc ::: goal.values.map(_._2))
                val cases = ConstructorCutFct.mk_constructor_cut(x, avoid, goalinfo, gens, devinfo.devinfosysinfo)._1
                val goals = cases.map { case (eq, _) =>
                  val t = eq.term2
                  Cntexgoal(Seq(sq.ant.map(_.subst(List(x), List(t), false, false)), sq.suc.map(_.subst(List(x), List(t), false, false))),
                            goal.values.map { case (y, e) => (y, e.subst(List(x), List(t), false, false)) }, goal.cuts + 1)
                }
                loop(rest.enqueueAll(goals), examined + 1)
              case _ => loop(rest, examined + 1)
            }
        }
      }
    loop(Queue(Cntexgoal(start, start.free.map(x => (x, x)), 0)), 0).map { case (values, sq) =>
      // variables the simplified goal no longer has may take any value: the smallest one
      val leftover = values.flatMap(_._2.free).distinct.filter(generatedp(_, gens))
      val fill = leftover.flatMap(y => smallest_value(y, gens).map(v => (y, v)))
      (values.map { case (x, e) => (x, e.subst(fill.map(_._1), fill.map(_._2), false, false)) }, sq)
    }
  }

  /** Reads the parameters: assumptions (a formula, its conjuncts; empty for none) and the two flags. */
  def read_counterexample_parameters(seq: Seq, devinfo: Devinfo): (List[Expr], Boolean, Boolean) = {
    val formulas = new FormulaValidator(seq.free, devinfo.get_unitinfo.unitinfocursig, false)
    val validator = new InputValidator[List[Expr]] {
      def validate(input: String, selected: Option[List[Expr]]): (List[Expr], String) =
        if (input.trim.isEmpty) (Nil, "")
        else { val (phi, warning) = formulas.validate(input); (phi.split_conjunction, warning) }
      def stringify(fmas: List[Expr]): String = fmas.map(xpp(_)).mkString(" ∧ ")
    }
    val fmas = DialogFct.read_input_validate("Counterexample",
      "Assumptions the counterexample must satisfy (a formula; empty for none):", true, validator)
    val abstractionp = DialogFct.confirm_cancel(
      "Use abstraction (variables of sorts without constructors may keep any value)?").getOrElse(fail)
    val infinitesetsp = DialogFct.confirm_cancel(lformat(
      "Use infinite sets of values (search up to ~A goals; else values from at most ~A constructor cuts)?", max_goals, max_cuts)).getOrElse(fail)
    (fmas, abstractionp, infinitesetsp)
  }

  def counterexample_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.is_pl_seq) Oktestres else Notestres

  def counterexample_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = arg match {
    case Cntexarg(fmas, _, _) if fmas.forall(_.plfmap) => counterexample_test(seq, goalinfo, devinfo)
    case _ => Notestres
  }

  def counterexample_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Devinfo = {
    val (fmas, abstractionp, infinitesetsp) = read_counterexample_parameters(seq, devinfo)
    counterexample_rule_arg(seq, goalinfo, testres, devinfo, Cntexarg(fmas, abstractionp, infinitesetsp))
  }

  /** Searches and shows the counterexample or that there is none within the bounds; the proof stays as it is. */
  def counterexample_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Devinfo = {
    val Cntexarg(fmas, abstractionp, infinitesetsp) = arg
    search_counterexample(seq, goalinfo, devinfo, fmas, abstractionp, infinitesetsp) match {
      case Some((values, sq)) =>
        print_info("Counterexample", lformat("Counterexample for the goal~%~%~A~%~%~{~A~%~}~%With these values the goal simplifies to~%~%~A",
          seq, values.filterNot { case (x, e) => x == e }.map { case (x, e) => lformat("~A = ~A", x, e) }, sq))
      case None =>
        print_info("Counterexample", lformat("No counterexample found for the goal~%~%~A~%~%within the bounds: ~A.",
          seq, if (infinitesetsp) lformat("at most ~A goals", max_goals)
               else lformat("values from at most ~A constructor cuts", max_cuts)))
    }
    devinfo
  }
}
