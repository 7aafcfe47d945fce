/*
 * Singleton scope matching every proof-name query; UniversalScope returns the object itself.
 */
package kiv.prog

case object UniversalScope extends AssertionScope {
  def UniversalScope : AssertionScope = this
  override def universalscopep = true
  def scopeContainsSomeProofname(rgproofnames : List[String]) = true
}
