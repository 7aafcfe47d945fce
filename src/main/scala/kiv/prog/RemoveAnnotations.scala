/*
 * Holds shared, dynamically scoped settings for annotation removal and filters assertions by
 * scope: universal ones stay, proof- or spec-scoped ones only when they name the given lemma or
 * spec.
 */
package kiv.prog

import kiv.util.KIVDynamicVariable

object RemoveAnnotations {

  val keptSpecLemmaName : KIVDynamicVariable[Option[(String, String)]] = new KIVDynamicVariable(None)

  val keepLabels = new KIVDynamicVariable(true)

  val calledProc : KIVDynamicVariable[Option[Proc]] = new KIVDynamicVariable(None)

  def filterAssertions(assertionlist : List[Assertion], specname: String, lemname: String) = {
    assertionlist.filter( a =>
      a.scope match {
	    case UniversalScope => true
	    case ProofScope(ln) => ln.contains(lemname)
	    case SpecScope(sn) => sn contains specname
	  })
  }

}
