/*
 * Asks before saving lemma bases. With no siginvalid theorems it shows a yes/no question.
 * Otherwise it offers three buttons, one of which lists the theorems first. Declining or aborting
 * calls fail.
 */
package kiv.project

import kiv.printer.Prettyprint._
import kiv.gui.OutputFunctions
import kiv.util.Basicfuns._

object Modreload {

   def change_and_save_base_confirm[A](str:String,strs:List[A]) : Unit = {
      if (strs.isEmpty) {
         if (!print_confirm(lformat("~A~2%Continue and save bases (or abort and leave everyting unchanged)?",str)))
            fail
      }
      else {
         val buts=List("Continue and save bases.",
                       "View more info about siginvalid theorems.",
                       "Abort and leave everything unchanged.")
         val res = OutputFunctions.print_buttonlist ("Save Lemmabase", str, buts)._1
         res match {
            case 1 => ()
            case 2 => {
               print_info("Info about siginvalid theorems:",lformat("~{~A~%~}",strs))
               // The list is emptied, so after the info the user gets the yes/no question rather
               // than the button dialog again.
               change_and_save_base_confirm(str,List())
            }
            case _ => fail
         }
      }
   }

}
