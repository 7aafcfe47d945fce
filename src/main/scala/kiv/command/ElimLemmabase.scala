package kiv.command

import kiv.lemmabase.Lemmabase

/**
 * Making lemmas of a theorem base elimination rules (feature elim) and undoing it.
 */
trait ElimLemmabase { self: Lemmabase =>
  /** The lemmas that are elimination rules. */
  def elimrule_names: List[String] = thelemmas.filter(_.simpfeatures.contains("elim")).map(_.lemmaname)
  def add_elim_rules_to_base(names: List[String]): Lemmabase = add_feature_to_lemmas(names, "elim")
  def del_elim_rules_to_base(names: List[String]): Lemmabase = del_features_of_lemmas(names, List("elim"))
}
