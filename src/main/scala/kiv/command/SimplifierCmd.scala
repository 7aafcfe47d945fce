package kiv.command

import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.spec.Spec

/**
 * Simplifier rules of theorem bases.
 */
object SimplifierCmd {

  /**
   * The simplifier rules of a new theorem base: the axioms of a data specification (generated
   * from its data type definitions) that are good as simplifier rules become simplifier rules;
   * the other lemmas keep the features they were given.
   */
  def add_initial_simplifierrules(spec: Spec, base: Lemmabase): Lemmabase =
    if (!spec.dataspecp) base
    else {
      val newlinfos: List[Lemmainfo0] = base.thelemmas.filter(linfo =>
        linfo.is_axiom && linfo.lemmagoal.seqgoalp && !linfo.is_simprule &&
          linfo.lemmagoal.goalseq.good_as_simp_rule._1).map(linfo => linfo.copy(simpfeatures = linfo.simpfeatures :+ "s"))
      if (newlinfos.isEmpty) base
      else base.subst_lemmas_in_base(newlinfos)
    }
}
