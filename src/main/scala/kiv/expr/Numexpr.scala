/*
 * Wraps an expression as a Numexpr node whose type is that expression's type.
 */
package kiv.expr

import kiv.printer.Prepenv

case class Numexpr(override val numexpr:Expr) extends Expr {
  override def numexprp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_numexpr(container, pos, this)
  override def typ = numexpr.typ
}
