/*
 * Defines a try node with exception handlers. Its type and return type come from the protected
 * program alone, not from the handlers.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/*
---------------------
try Programs
---------------------
*/

case class TryCatch(override val prog : PExpr, override val handlers : List[ExceptionHandler]) extends Prog {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_trycatch(container, pos, this)
  override def trycatchp = true
  def typ : Type = prog.typ
  def optreturntype = prog.optreturntype  
}
