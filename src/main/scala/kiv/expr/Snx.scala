/*
 * Boolean UnaryLTLFma node over one formula; UnaryTLFma delegates to UnaryLTLFma, which returns
 * this when the new formula is the identical object.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Snx(override val fma:Expr) extends UnaryLTLFma {
  def UnaryTLFma(nfma:Expr): UnaryTLFma = UnaryLTLFma(nfma)
  def UnaryLTLFma(nfma:Expr): UnaryLTLFma = if(fma eq nfma) this else Snx(nfma)
  override def snxp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_snx(container, pos, this)
  override def typ = GlobalSig.bool_type
}
