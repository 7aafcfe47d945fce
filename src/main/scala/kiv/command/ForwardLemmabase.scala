package kiv.command

import kiv.lemmabase.Lemmabase

/**
 * Making lemmas of a theorem base forward rules (feature forward) or local forward rules
 * (feature localforward), and undoing it.
 */
trait ForwardLemmabase { self: Lemmabase =>
  def add_forward_rules_to_base(names: List[String]): Lemmabase = add_feature_to_lemmas(names, "forward")
  def del_forward_rules_to_base(names: List[String]): Lemmabase = del_features_of_lemmas(names, List("forward"))
  def add_local_forward_rules_to_base(names: List[String]): Lemmabase = add_feature_to_lemmas(names, "localforward")
  def del_local_forward_rules_to_base(names: List[String]): Lemmabase = del_features_of_lemmas(names, List("localforward"))
}
