package kiv.lemmabase

import kiv.util.Primitive.detunion

trait AddLemmaLemmabase { this: Lemmabase =>

  /**
   * Adds the lemmas at the end of the base without checking their names against the base (the
   * caller made sure they are new); they are marked as added, so that they are saved.
   */
  def add_some_linfos_fast_nocheck(linfos: List[Lemmainfo0]): Lemmabase =
    copy(thelemmas = thelemmas ::: linfos,
         addedlemmas = detunion(addedlemmas, linfos.map(_.lemmaname)),
         savelemmasp = true)
}
