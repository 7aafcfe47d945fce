package kiv.command

import kiv.lemmabase.{Lemmabase, Lemmainfo0, LemmainfoList}
import kiv.simplifier.SeqWithFeatures

/**
 * Changing the features of the lemmas of a theorem base (which lemmas are simplifier rules,
 * forward rules, ...). Changed lemmas are marked as modified, so the base is saved.
 */
trait SimplifierCmdLemmabase { self: Lemmabase =>

  /** The base with the lemmas of the same names replaced by the given ones. */
  def subst_lemmas_in_base(linfos: List[Lemmainfo0]): Lemmabase =
    copy(thelemmas = LemmainfoList.toLemmainfoList(thelemmas).subst_some_linfos(linfos),
      modifiedlemmas = (modifiedlemmas ::: linfos.map(_.lemmaname)).distinct)

  /** The base with the features of the named lemmas changed. */
  def change_features_of_lemmas(names: List[String], change: List[String] => List[String]): Lemmabase =
    subst_lemmas_in_base(thelemmas.filter(l => names.contains(l.lemmaname)).map(l => l.copy(simpfeatures = change(l.simpfeatures))))

  def add_feature_to_lemmas(names: List[String], feature: String): Lemmabase =
    change_features_of_lemmas(names, fs => if (fs.contains(feature)) fs else fs :+ feature)

  def del_features_of_lemmas(names: List[String], features: List[String]): Lemmabase =
    change_features_of_lemmas(names, _.filterNot(features.contains))

  def add_simplifier_rules_to_base(names: List[String]): Lemmabase = add_feature_to_lemmas(names, "s")
  def del_simplifier_rules_to_base(names: List[String]): Lemmabase = del_features_of_lemmas(names, SeqWithFeatures.globalsimpfeatures)
  def add_local_simplifier_rules_to_base(names: List[String]): Lemmabase = add_feature_to_lemmas(names, "ls")
  def del_local_simplifier_rules_to_base(names: List[String]): Lemmabase = del_features_of_lemmas(names, SeqWithFeatures.localsimpfeatures)
}
