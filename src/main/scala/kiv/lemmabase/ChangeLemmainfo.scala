package kiv.lemmabase

import kiv.util.Primitive

trait ChangeLemmainfo { this: Lemmainfo0 =>

  /**
   * Marks the lemma invalid because the lemmas names used in its proof changed: the names are
   * added to its Usedchanged entry (made if there is none).
   */
  def add_to_invalid_some_usedchanged(names: List[String]): Lemmainfo0 = {
    val (used, rest) = validity.partition(_.usedchangedp)
    val oldnames = used.flatMap(_.theusedchanged)
    copy(validity = Usedchanged(Primitive.detunion(oldnames, names)) :: rest)
  }
}

trait ChangeLemmainfoList { this: LemmainfoList =>

  /** the lemmas with the lemma of the name replaced by linfo */
  def subst_linfo(name: String, linfo: Lemmainfo0): List[Lemmainfo0] =
    lemmainfolist.map(l => if (l.lemmaname == name) linfo else l)

  /** the lemmas with those that have the name of one of newlems replaced by it */
  def subst_some_linfos(newlems: List[Lemmainfo0]): List[Lemmainfo0] =
    lemmainfolist.map(l => newlems.find(_.lemmaname == l.lemmaname).getOrElse(l))

  /**
   * The lemmas with those of changelems marked (addp) or unmarked as (local, if localp) cut
   * rules; the changed lemmas are put into the history.
   */
  def mark_cutrules(localp: Boolean, addp: Boolean, changelems: List[Lemmainfo0]): List[Lemmainfo0] = {
    val feature = if (localp) "localcut" else "cut"
    val names = changelems.map(_.lemmaname)
    lemmainfolist.map(l =>
      if (!names.contains(l.lemmaname)) l
      else l.copy(simpfeatures = if (addp) Primitive.adjoin(feature, l.simpfeatures) else l.simpfeatures.filterNot(_ == feature),
                  histinfo = Lemmainfo.update_lemma_history(l.histinfo, (if (addp) "added " else "removed ") + feature + " rule")))
  }

  /**
   * The lemmas prepared for saving: the proof of a lemma is written when it is held in memory
   * and was not saved (no proof file exists for it yet or it was changed).
   */
  def adjust_tobesaved_lemmas: List[Lemmainfo0] =
    lemmainfolist.map(l =>
      l.copy(savetreep = l.savetreep || (l.proofstoredp && !l.proofexistsp),
             saveinfosp = l.saveinfosp || (l.infosstoredp && !l.proofexistsp),
             proofexistsp = l.proofexistsp || l.proofstoredp))

  /**
   * The lemmas of base with those of this list put in (replacing lemmas with the same name);
   * lemmas of this list that are not in base are added at the end.
   */
  def merge_lemmas(base: List[Lemmainfo0]): List[Lemmainfo0] = {
    val names = base.map(_.lemmaname).toSet
    LemmainfoList.toLemmainfoList(base).subst_some_linfos(lemmainfolist) ::: lemmainfolist.filterNot(l => names.contains(l.lemmaname))
  }
}
