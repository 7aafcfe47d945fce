/*
 * Converts a program-level application for the element name elemna with the same three cases as
 * the Ap case of expressions: if-then-else; a modification function whose operator is rebuilt from
 * the converted function's type; and a plain application with its function and arguments
 * converted. check_types checks each subexpression.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.signature._

/* Conversion of program applications into polymorphic ones. */

trait MakePolymorphicPAp {

self: PAp =>

  def check_types = papexprs.foreach(_.check_types)

  def mk_polymorphic(elemna:String):PExpr = {
  
        val fct = pfct
        val termlist = ptermlist
        if(fct.iteopp) {
          val List(polytest1,polythn1,polyels1) = termlist.map(_.mk_polymorphic(elemna))
          FormulaPattern.AnyIte(polytest1,polythn1,polyels1)
        }else{
        if(fct.modfunopp) {
          val polyfun1::polyargs1 = termlist.map(_.mk_polymorphic(elemna))
          new PAp(GlobalSig.mkmodfun_op(polyfun1.typ),polyfun1::polyargs1)
        } else
        
        new PAp(fct.mk_polymorphic(elemna),termlist.map(_.mk_polymorphic(elemna))) }
      }
}
// MakePolymorphicPAp
