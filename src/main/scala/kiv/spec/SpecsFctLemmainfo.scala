package kiv.spec

import kiv.lemmabase.Lemmainfo0
import kiv.simplifier.SeqWithFeatures

/**
 * The uses of a lemma given by its features ('used for' flags): global and local simplifier
 * rule, forward rule and cut rule.
 */
trait SpecsFctLemmainfo { self: Lemmainfo0 =>

  def is_simprule: Boolean = simpfeatures.exists(SeqWithFeatures.globalsimpfeatures.contains)
  def is_localsimprule: Boolean = simpfeatures.exists(SeqWithFeatures.localsimpfeatures.contains)
  def is_forwardrule: Boolean = simpfeatures.contains("forward")
  def is_localforwardrule: Boolean = simpfeatures.contains("localforward")
  def is_cutrule: Boolean = simpfeatures.contains("cut")
  def is_localcutrule: Boolean = simpfeatures.contains("localcut")
}
