package kiv.lemmabase

import scala.collection.mutable.HashMap

trait DetectCycleLemmabase { this: Lemmabase =>

  /**
   * The dependencies between the lemmas of the base: for each lemma the lemmas its proof uses,
   * and for each lemma the lemmas whose proofs use it.
   */
  def compute_lemma_hierarchy: (HashMap[String, List[String]], HashMap[String, List[String]]) = {
    val uses = HashMap[String, List[String]]()
    val usedby = HashMap[String, List[String]]()
    for (linfo <- thelemmas) {
      uses(linfo.lemmaname) = linfo.usedlemmas
      for (u <- linfo.usedlemmas)
        usedby(u) = usedby.getOrElse(u, Nil) :+ linfo.lemmaname
    }
    (uses, usedby)
  }
}
