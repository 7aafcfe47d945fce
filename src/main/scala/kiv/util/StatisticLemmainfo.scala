package kiv.util

import kiv.lemmabase.Lemmainfo0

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
