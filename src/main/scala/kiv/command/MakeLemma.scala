/*
 * Asks the user for a new lemma name through a select dialog titled Rename Lemma. Input found in
 * bad_strs raises a Parsererror naming it, and any other input comes back unchanged with an empty
 * second string.
 */
package kiv.command

import kiv.communication.StringInputValidator
import kiv.gui.DialogFct
import kiv.util.{Parsererror, StringFct}
import kiv.printer.Prettyprint

object MakeLemma {
  def input_make_lemma_tree_select_new_name_str(text: String, selectionlist: List[(String, String)], bad_strs: List[String]): String = {
    DialogFct.select_elem("Rename Lemma", text, selectionlist, new StringInputValidator() {
      def validate(input: String): (String, String) = {
    	  // A listed name is rejected.
    	  if(bad_strs.contains(input))
    		  throw new Parsererror(List(Prettyprint.lformat("The name ~A already exists.", input)))
          (input, "")
      }
    }, true)
  }
}
