/*
 * Marks or unmarks named lemmas as cut rules and returns an updated copy of the lemma base. Each
 * method shows a status message and looks up the named lemmas. It passes them to mark_cutrules
 * with a fixed pair of flags, adds the names to modifiedlemmas via detunion, and sets savelemmasp.
 * The four methods differ only in those flags: the first is true for the local variants, and the
 * second is true for adding.
 */
package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList._
import kiv.gui.DialogFct
import kiv.util.Primitive._

trait CutRulesLemmabase {
  // The self-type lets these methods read thelemmas and modifiedlemmas and call copy on Lemmabase.
  self: Lemmabase =>

  def add_local_cut_rules_to_base(new_cut_names: List[String]): Lemmabase =
    // An empty name list returns this unchanged, with no status message and no flag updates.
    if (new_cut_names.isEmpty) this
    else {
      DialogFct.write_status("Adding cut rule ...");
      val old_lemmas = thelemmas
	  val change_lems = old_lemmas.get_some_lemmas(new_cut_names)
	  val new_lemmas = old_lemmas.mark_cutrules(true, true, change_lems)
	  copy(thelemmas = new_lemmas, modifiedlemmas = detunion(modifiedlemmas, new_cut_names), savelemmasp = true)
    }

  def del_local_cut_rules_to_base(new_cut_names: List[String]): Lemmabase =
    if (new_cut_names.isEmpty) this
    else {
      DialogFct.write_status("Deleting cut rule ...");
      val old_lemmas = thelemmas
	  val change_lems = old_lemmas.get_some_lemmas(new_cut_names)
	  val new_lemmas = old_lemmas.mark_cutrules(true, false, change_lems)
	  copy(thelemmas = new_lemmas, modifiedlemmas = detunion(modifiedlemmas, new_cut_names), savelemmasp = true)
    }

  def add_cut_rules_to_base(new_cut_names: List[String]): Lemmabase =
    if (new_cut_names.isEmpty) this
    else {
      DialogFct.write_status("Adding cut rule ...");
      val old_lemmas = thelemmas
	  val change_lems = old_lemmas.get_some_lemmas(new_cut_names)
	  val new_lemmas = old_lemmas.mark_cutrules(false, true, change_lems)
	  copy(thelemmas = new_lemmas, modifiedlemmas = detunion(modifiedlemmas, new_cut_names), savelemmasp = true)
    }

  def del_cut_rules_to_base(new_cut_names: List[String]): Lemmabase =
    if (new_cut_names.isEmpty) this
    else {
      DialogFct.write_status("Deleting cut rule ...");
      val old_lemmas = thelemmas
	  val change_lems = old_lemmas.get_some_lemmas(new_cut_names)
	  val new_lemmas = old_lemmas.mark_cutrules(false, false, change_lems)
	  copy(thelemmas = new_lemmas, modifiedlemmas = detunion(modifiedlemmas, new_cut_names), savelemmasp = true)
    }

}
