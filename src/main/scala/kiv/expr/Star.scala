/*
 * Boolean UnaryTLFma node over one formula, rebuilt by UnaryTLFma only when the new formula is a
 * different object.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Star(override val fma:Expr) extends UnaryTLFma {
  def UnaryTLFma(nfma:Expr): UnaryTLFma = if(fma eq nfma) this else Star(nfma)
  override def starp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_star(container, pos, this)
  override def typ = GlobalSig.bool_type
}
