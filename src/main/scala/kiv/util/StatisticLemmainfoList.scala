package kiv.util

import kiv.lemmabase.{Lemmainfo0, LemmainfoList}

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
