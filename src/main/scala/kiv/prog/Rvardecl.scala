/*
 * Variable declaration holding only a variable; rvardeclp is true and printing preparation goes to
 * pe.prep_rvardecl.
 */
package kiv.prog

import kiv.expr.Xov
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Rvardecl(vari : Xov) extends Vdecl {
  override def  rvardeclp: Boolean = true
  override def prep(container : Any, pos: Int, pe : Prepenv) : Prepobj =
    pe.prep_rvardecl(container, pos, this)
}
