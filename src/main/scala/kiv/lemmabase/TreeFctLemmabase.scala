package kiv.lemmabase

trait TreeFctLemmabase { this: Lemmabase =>

  /** the names of the lemmas whose proofs use the lemma name directly */
  def users_of(name: String): List[String] =
    thelemmas.filter(_.usedlemmas.contains(name)).map(_.lemmaname)
}
