package jkiv.database

import kiv.lemmabase.Lemmainfo0

/**
 * A theorem of a theorem base as the front end shows it, with its proof state.
 */
class Theorem(val info: Lemmainfo0) {

  def name: String = info.lemmaname

  def comment: String = info.lemmacomment

  def isAxiom: Boolean = info.is_axiom

  def isSigInvalid: Boolean = info.validity.exists(_.siginvalidp)

  /** Proved, and the proof is valid. */
  def isProved: Boolean = !isAxiom && info.provedp && info.validity.isEmpty

  /** A proof exists (in the proof files, or made in this session and not saved yet). */
  private def hasProof: Boolean = info.proofexistsp || info.proofstoredp

  /** A proof exists, is not finished and is valid. */
  def isPartiallyProvedValid: Boolean = !isAxiom && !info.provedp && hasProof && info.validity.isEmpty

  /** The proof is invalid only because it was forced invalid (weakly invalid). */
  def isWeakInvalid: Boolean = !isAxiom && info.validity.nonEmpty && info.weakvalidp && !isSigInvalid

  /** The proof is invalid. */
  def isInvalid: Boolean = !isAxiom && info.validity.nonEmpty && !info.weakvalidp && !isSigInvalid

  /** No proof exists. */
  def isUnproved: Boolean = !isAxiom && !info.provedp && !hasProof

  /** The state as a word for the tables and trees. */
  def state: String =
    if (isAxiom) "axiom"
    else if (isSigInvalid) "signature invalid"
    else if (isProved) "proved"
    else if (isPartiallyProvedValid) "partial"
    else if (isWeakInvalid) "weakly invalid"
    else if (isInvalid) "invalid"
    else if (isUnproved) "unproved"
    else "partial, invalid"

  def lemmatype: String = info.lemmatype.pp_lemmatype

  override def toString: String = name
}
