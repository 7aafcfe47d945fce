/*
 * Boolean CTLFma node over one formula; UnaryTLFma delegates to CTLFma, which returns this when
 * the new formula is the identical object.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Pall(override val fma:Expr) extends CTLFma {
  def UnaryTLFma(nfma:Expr): UnaryTLFma = CTLFma(nfma)
  def CTLFma(nfma:Expr): CTLFma = if(fma eq nfma) this else Pall(nfma)
  override def pallp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_pall(container, pos, this)
  override def typ = GlobalSig.bool_type
}
