/*
 * Holds an application pattern's value, var and out parameter lists. Printing is passed to the
 * Prepenv, and procargtypes gives each list's element types.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.printer.Prepenv

case class PatApl(patavalueparams : List[PatPExpr],patavarparams : List[PatExpr],pataoutparams : List[PatExpr]) extends KivType with CurrentsigPatApl with ApplyPatMatchPatApl with PatMatchingPatApl with CompApplyPatMatchPatApl with CompPatMatchingPatApl
{
  override def prep(container : Any, pos : Int, pe : Prepenv) =
    pe.prep_patapl(container, pos, this)

  /**
   * The three type lists keep the order of the three parameter lists.
   */
  def procargtypes :(List[Type],List[Type],List[Type]) = (patavalueparams.map(x=>x.typ),
    patavarparams.map(x=>x.typ),pataoutparams.map(x=>x.typ))
}
