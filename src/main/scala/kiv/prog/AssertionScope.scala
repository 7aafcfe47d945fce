package kiv.prog

import kiv.util.KivType

/**
 * Where an assertion applies: everywhere (UniversalScope), in the named specifications
 * (SpecScope) or in the named proofs (ProofScope).
 */
abstract class AssertionScope extends KivType {
  def universalscopep = false
  def specscopep = false
  def proofscopep = false
  /**
   * True when the scope covers at least one of the given proof names.
   */
  def scopeContainsSomeProofname(rgproofnames : List[String]) : Boolean
}
