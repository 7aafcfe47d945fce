/*
 * Boolean BinaryTLFma node over two formulas whose BinaryTLFma returns this when both arguments
 * are the identical objects, else a new Tlprefix.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Tlprefix(override val fma1:Expr, override val fma2:Expr) extends BinaryTLFma {
  def BinaryTLFma(nfma1:Expr, nfma2:Expr): Expr = if((fma1 eq nfma1) && (fma2 eq nfma2)) this else Tlprefix(nfma1, nfma2)
  override def tlprefixp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_tlprefix(container, pos, this)
  override def typ = GlobalSig.bool_type
}
