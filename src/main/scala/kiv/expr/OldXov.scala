/*
 * Wraps a variable as an OldXov node typed like the variable, printing as OldXov(variable).
 */
package kiv.expr

import kiv.printer.Prepenv

case class OldXov(override val vari:Xov) extends Expr {
  override def oldxovp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_oldxov(container, pos, this)
  override def typ = vari.typ
  override def toString = "OldXov(" + vari.toString + ")"
}
