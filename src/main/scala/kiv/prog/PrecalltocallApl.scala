/*
 * Rewrites precalls inside the value and variable parameters of a parameter list. Output
 * parameters are left untouched, and self is returned when nothing changed.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.expr._

trait PrecalltocallApl {
 self : Apl =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : Apl = {
  // self is kept only when smapcar returns the very same lists for both value and variable
  // parameters.
  val svalp = smapcar((x : PExpr) => x.precall_to_call(call_li,dataasmname),avalueparams)
  val svarp = smapcar((x : Expr) => x.precall_to_call(call_li,dataasmname),avarparams)
  if ((avalueparams eq svalp) && (avarparams eq svarp)) self
  else Apl(svalp,svarp,aoutparams)
 }

}
