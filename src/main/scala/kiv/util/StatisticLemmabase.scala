package kiv.util

import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.printer.Prettyprint.xformat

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
