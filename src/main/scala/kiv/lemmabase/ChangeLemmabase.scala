package kiv.lemmabase

trait ChangeLemmabase { this: Lemmabase =>

  /** the base was changed since it was loaded or saved (lemmas added or modified) */
  def base_needs_savep: Boolean = savelemmasp || modifiedlemmas.nonEmpty || addedlemmas.nonEmpty
}
