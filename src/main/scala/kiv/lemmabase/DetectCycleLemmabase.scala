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

  /**
   * The lemmas that are proved with proofs that (transitively) use only proved lemmas or axioms,
   * following the used-lemma hierarchy lem_hier (lemma -> used lemmas). Lemmas on a cycle are not
   * transitively proved.
   */
  def all_trans_proved_hierarchy[A](lem_hier: (HashMap[String, List[String]], A)): List[String] = {
    val uses = lem_hier._1
    // the proved set grows until no lemma can be added: axioms first, then proved lemmas all of
    // whose used lemmas are in it (a cycle never gets in)
    var proved: Set[String] = thelemmas.filter(_.is_axiom).map(_.lemmaname).toSet
    var changed = true
    while (changed) {
      val more = thelemmas.filter(l => !proved.contains(l.lemmaname) && l.provedp && l.strongvalidp &&
                                       uses.getOrElse(l.lemmaname, l.usedlemmas).forall(proved.contains))
      changed = more.nonEmpty
      proved = proved ++ more.map(_.lemmaname)
    }
    thelemmas.map(_.lemmaname).filter(proved.contains)
  }
}
