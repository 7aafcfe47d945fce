/*
 * Holds an immutable six-field history record, with a companion that builds a blank default and
 * setters that replace one field at a time. Callers chain setters on the default or an existing
 * record to get modified copies.
 */
package kiv.proof

import kiv.fileio.GlobalFileDirNames
import kiv.rule.Rulearg
import kiv.util.KivType

object History {
  def default_history(): History =
    // Both counts start at zero and the extras list starts empty.
    History(0, GlobalFileDirNames.empty_name, GlobalFileDirNames.empty_name, Rulearg.null_rulearg, 0, List())
}

case class History(histgoalno: Int,
                             histheuname: String,
                             histrulename: String,
                             histrulearg: Rulearg,
                             newgoalsno: Int,
                             histextras: List[Proofextra]) extends KivType {
   /**
    * Each setter returns a new History, like copy with one field changed, so the receiver is never
    * altered.
    */
   def setHistgoalno(x: Int) =  History(x, histheuname, histrulename, histrulearg, newgoalsno, histextras)
   def setHistheuname(x: String) =  History(histgoalno, x, histrulename, histrulearg, newgoalsno, histextras)
   def setHistrulename(x: String) =  History(histgoalno, histheuname, x, histrulearg, newgoalsno, histextras)
   def setHistrulearg(x: Rulearg) =  History(histgoalno, histheuname, histrulename, x, newgoalsno, histextras)
   def setNewgoalsno(x: Int) =  History(histgoalno, histheuname, histrulename, histrulearg, x, histextras)
   def setHistextras(x: List[Proofextra]) =  History(histgoalno, histheuname, histrulename, histrulearg, newgoalsno, x)
 }
