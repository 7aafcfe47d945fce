package kiv.util

import kiv.kivstate.Devinfo
import kiv.lemmabase.{Lemmabase, Lemmainfo0, LemmainfoList}
import kiv.printer.Prettyprint.xformat
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Notestres, Oktestres, Rulearg, Testresult}

/**
 * Statistics of proofs and theorem bases, and the rule "show info for symbol".
 */
object Statistic {

  /**
   * The share of proof steps that were not user interactions, in percent, as the whole percent
   * and the first decimal: not_percent(1, 8) = (87, 5) for 87.5 %. A proof without steps counts
   * as fully automatic.
   */
  def not_percent(interactions : Int, steps : Int) : (Int, Int) =
    if (steps <= 0) (100, 0)
    else {
      val permille = ((steps - interactions).toLong * 1000 / steps).toInt
      (permille / 10, permille % 10)
    }

  /* "show info for symbol": needs the expression as argument */

  def showinfo_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = Notestres

  def showinfo_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Devinfo =
    Basicfuns.fail()

  def showinfo_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    if (arg.fmaargp) Oktestres else Notestres

  /**
   * Shows the selected expression with its type and, for an application, its function symbol
   * with the symbol's type. The proof is not changed.
   */
  def showinfo_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Devinfo = {
    val xpr = arg.thefma
    val exprinfo = xformat("~A~%has type ~A", xpr, xpr.typ)
    val symbolinfo = if (xpr.app) xformat("~2%Its function symbol ~A has type ~A", xpr.fct, xpr.fct.typ) else ""
    Basicfuns.show_info(exprinfo + symbolinfo)
    devinfo
  }
}

/**
 * Proof state of one theorem, as counted in the statistics.
 */
trait StatisticLemmainfo {
  self : Lemmainfo0 =>

  /** No proof has been started. */
  def openp : Boolean = !provedp && !proofexistsp

  /** A proof exists, but goals of it are still open. */
  def partiallyprovedp : Boolean = !provedp && proofexistsp
}

/**
 * Counts over a list of theorems.
 */
trait StatisticLemmainfoList {
  self : LemmainfoList =>

  /** The theorems that must be proved: all but the axioms. */
  def statistic_theorems : List[Lemmainfo0] = lemmainfolist.filterNot(_.is_axiom)

  def statistic_axiom_count : Int = lemmainfolist.count(_.is_axiom)
  def statistic_proved_count : Int = statistic_theorems.count(_.provedp)
  def statistic_partial_count : Int = statistic_theorems.count(_.partiallyprovedp)
  def statistic_open_count : Int = statistic_theorems.count(_.openp)

  /** The proof steps and the user interactions of all proofs. */
  def statistic_steps_and_interactions : (Int, Int) =
    (statistic_theorems.map(_.proofsteps).sum, statistic_theorems.map(_.useractions).sum)
}

/**
 * A short summary of a theorem base for the project statistics.
 */
trait StatisticLemmabase {
  self : Lemmabase =>

  /**
   * E.g. "12 theorems (10 proved, 1 partially proved, 1 unproved), 3 axioms; 250 proof steps,
   * 20 interactions, automation 92.0 \\%" (for LaTeX output).
   */
  def short_lemma_statistics : String = {
    val lemmas = new LemmainfoList(thelemmas)
    val (steps, interactions) = lemmas.statistic_steps_and_interactions
    val (auto, autodecimal) = Statistic.not_percent(interactions, steps)
    xformat("~A theorems (~A proved, ~A partially proved, ~A unproved), ~A axioms; ~A proof steps, ~A interactions, automation ~A.~A \\%",
            lemmas.statistic_theorems.length, lemmas.statistic_proved_count, lemmas.statistic_partial_count,
            lemmas.statistic_open_count, lemmas.statistic_axiom_count, steps, interactions, auto, autodecimal)
  }
}
