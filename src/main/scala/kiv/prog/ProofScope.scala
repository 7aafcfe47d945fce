/*
 * Scope naming proofs; scopeContainsSomeProofname is true when the query shares a name with
 * proofNames.
 */
package kiv.prog

import kiv.util.Primitive

case class ProofScope(proofNames : List[String]) extends AssertionScope {
  override def proofscopep = true
  def scopeContainsSomeProofname(rgproofnames : List[String]) = !Primitive.disjoint(proofNames, rgproofnames)
}
