/*
 * Holds the dynamic state shared by the dtrminize methods: forbidden variables, variables
 * introduced by determinization, and pairs of old and new procedures, each kept in a
 * KIVDynamicVariable.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.prog.{Opdeclaration0, Proc}
import kiv.util.KIVDynamicVariable

object determinize {

  private val dtrmforbs = new KIVDynamicVariable[List[Xov]](List())
  private val dtrmvars = new KIVDynamicVariable[List[Xov]](List())
  private val newProcMapping = new KIVDynamicVariable[List[(Proc,Proc)]](List())

  def dtrm_append_forb(newforb: Xov) = {val dtforbs = dtrmforbs.value;  if (!dtforbs.contains(newforb)) dtrmforbs.value = newforb::dtforbs}

  /**
   * Determinizes each declaration and unzips the resulting pairs into declarations and
   * per-procedure variable lists, returning them with the accumulated procedure pairs.
   */
  def determinize_start(decllist : List[Opdeclaration0]) : ((List[Opdeclaration0], List[(Proc, List[Xov])]), List[(Proc,Proc)]) =
    decllist match {
      case Nil => ((Nil, Nil),Nil)
      case l => (decllist.map(_.determinize).unzip, newProcMapping.value)
    }

  /**
   * Resets the forbidden and introduced variable lists, but leaves newProcMapping as it is.
   */
  def dtrm_init = {
    set_dtrmforbs(Nil)
    set_dtrmvars(Nil)
  }

  def append_newProcMapping(mapping : (Proc, Proc)) = newProcMapping.value = mapping::newProcMapping.value

  /**
   * Prepends all given variables without the duplicate check done by dtrm_append_forb.
   */
  def dtrm_append_forbs(newforbs : List[Xov]) = dtrmforbs.value = newforbs:::dtrmforbs.value

  def set_dtrmforbs(dtforbs : List[Xov]) = dtrmforbs.value = dtforbs

  def get_dtrmforbs = dtrmforbs.value

  /* Access functions to dtrmvars*/
  def set_dtrmvars(dtvars : List[Xov]) = dtrmvars.value = dtvars

  def get_dtrmvars = dtrmvars.value

  def dtrm_append_var(newvar : Xov) = {val dtvars = dtrmvars.value;  if (!dtvars.contains(newvar)) dtrmvars.value = newvar::dtvars}

  def dtrm_append_vars(newvars : List[Xov]) = newvars.foreach(dtrm_append_var _)

}
