package kiv.project

import kiv.lemmabase.{DetectCycle, Lemmabase, Lemmainfo0, Siginvalid}
import kiv.signature.Currentsig
import kiv.util.Primitive

/**
 * Bringing the theorem base of a unit up to date after its specification (module) was reloaded.
 */
trait ReloadUnitLemmabase {
  self: Lemmabase =>

  /**
   * The base with the generated lemmas (axioms and proof obligations) replaced by the new ones and
   * the theorems of the specification text added: a generated lemma that is still there with the
   * same goal keeps its proof; a spec theorem whose goal changed replaces the old lemma and loses
   * its proof. New generated lemmas whose names are taken by a user theorem get fresh names.
   * Lemmas whose proofs use a removed or changed lemma become invalid, lemmas not over the new
   * signature become sig-invalid. Returns the new base and the names of the sig-invalid lemmas.
   */
  def reload_unit_lemmas(new_axioms: List[Lemmainfo0], new_vcs: List[Lemmainfo0], new_thms: List[Lemmainfo0],
                         csig: Currentsig): (Lemmabase, List[String]) = {
    def generatedp(l: Lemmainfo0): Boolean = l.lemmatype.axiomlemmap || l.lemmatype.obligationlemmap
    val old_gen = thelemmas.filter(generatedp)
    val old_user = thelemmas.filterNot(generatedp)
    // generated lemmas may not take the names of the user's theorems
    val forbidden = collection.mutable.HashSet[String]() ++= old_user.map(_.lemmaname)
    val new_gen0 = new_axioms ::: new_vcs
    val gen_names = ReloadUnit.new_lemmanames(new_gen0.map(_.lemmaname), forbidden)
    val new_gen = new_gen0.zip(gen_names).map { case (l, na) => if (l.lemmaname == na) l else l.copy(lemmaname = na) }
    val kept_gen = new_gen.map(n => old_gen.find(o => o.lemmaname == n.lemmaname && o.lemmagoal == n.lemmagoal).getOrElse(n))
    val changed_gen = old_gen.filterNot(o => kept_gen.exists(k => k eq o)).map(_.lemmaname)
    // the theorems of the specification text: new ones are added, changed ones replaced
    val (user1, changed_thms) = old_user.foldLeft((List[Lemmainfo0](), List[String]()))((acc, u) => {
      val (us, ch) = acc
      new_thms.find(_.lemmaname == u.lemmaname) match {
        case Some(t) if t.lemmagoal != u.lemmagoal => (us :+ t, ch :+ u.lemmaname)
        case _ => (us :+ u, ch)
      }
    })
    val added_thms = new_thms.filterNot(t => old_user.exists(_.lemmaname == t.lemmaname) || kept_gen.exists(_.lemmaname == t.lemmaname))
    val changed = changed_gen ::: changed_thms
    val all0 = kept_gen ::: user1 ::: added_thms
    // lemmas whose proofs use changed lemmas are invalid
    val all1 = all0.map(l => {
      val used = Primitive.detintersection(l.usedlemmas, changed)
      if (used.isEmpty) l else l.add_to_invalid_some_usedchanged(used)
    })
    // lemmas that are not over the new signature; those the new specification generates (its axioms,
    // obligations and theorems) are over it, also where they use variables of the used specifications
    // that it does not list (the parameters of a data asm's operations)
    val regenerated = (new_gen ::: new_thms).map(_.lemmaname)
    val all2 = all1.map(l =>
      if (l.lemmagoal.seqgoalp && !regenerated.contains(l.lemmaname) && !l.lemmagoal.goalseq.check_currentsig_seq(csig) &&
          !l.validity.contains(Siginvalid))
        l.copy(validity = Siginvalid :: l.validity)
      else l)
    val siginvalids = all2.filter(l => l.validity.contains(Siginvalid) && !all1.exists(o => (o eq l))).map(_.lemmaname)
    val newnames = all2.filterNot(l => thelemmas.exists(o => o eq l)).map(_.lemmaname)
    val newbase = copy(thelemmas = all2,
                       addedlemmas = Primitive.detunion(addedlemmas, added_thms.map(_.lemmaname)),
                       modifiedlemmas = Primitive.detunion(modifiedlemmas, newnames),
                       savelemmasp = true)
    (newbase, siginvalids)
  }

  /**
   * A cycle of proof dependencies in the base (the lemma names along it); fails if there is none.
   * A unit can enter proved state only without such a cycle (see DevprovedLemmabase).
   */
  def has_cycle_base: List[String] = DetectCycle.detect_any_circle_lemmas(thelemmas, thelemmas)
}
