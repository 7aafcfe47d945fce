package kiv.lemmabase

trait CheckLemmabaseLemmabase { this: Lemmabase =>

  /**
   * True if one of the lemmas names is the lemma proofname or its proof uses proofname (directly
   * or through other lemmas of the base): using it in the proof of proofname would be circular.
   */
  def lemmas_cyclic_for_current_proofp(names: List[String], proofname: String): Boolean = {
    val graph: Map[String, List[String]] = thelemmas.map(l => (l.lemmaname, l.usedlemmas)).toMap
    def reaches(name: String, visited: Set[String]): Boolean =
      name == proofname ||
        (!visited.contains(name) && graph.getOrElse(name, Nil).exists(n => reaches(n, visited + name)))
    names.exists(n => reaches(n, Set()))
  }
}
