package kiv.lemmabase

trait CheckLemmabaseLemmainfo { this: Lemmainfo0 =>

  /** the lemma is invalid because its signature changed */
  def is_siginvalid: Boolean = validity.exists(_.siginvalidp)
}
