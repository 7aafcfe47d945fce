/*
 * Scope naming specifications; it never matches a proof-name query, whatever the list holds.
 */
package kiv.prog

case class SpecScope(specNames : List[String]) extends AssertionScope {
  override def specscopep = true
  def scopeContainsSomeProofname(rgproofnames : List[String]) = false
}
