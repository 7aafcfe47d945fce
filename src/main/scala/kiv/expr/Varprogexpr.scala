/*
 * Boolean node pairing a variable list with a program, printed through the Prepenv's varprogexpr
 * handler.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Varprogexpr(override val vl:List[Xov], override val prog:PExpr) extends Expr {
  override def varprogexprp = true
  override def typ = GlobalSig.bool_type
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_varprogexpr(container, pos, this)
}
