/*
 * Boolean BinaryLTLFma node over two formulas; BinaryTLFma delegates to BinaryLTLFma, which
 * returns this when both new formulas are the identical objects and otherwise builds a new Unless.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Unless(override val fma1:Expr, override val fma2:Expr) extends BinaryLTLFma {
  def BinaryTLFma(nfma1:Expr, nfma2:Expr): Expr = BinaryLTLFma(nfma1, nfma2)
  def BinaryLTLFma(nfma1:Expr, nfma2:Expr): Expr = if((fma1 eq nfma1) && (fma2 eq nfma2)) this else Unless(nfma1, nfma2)
  override def unlessp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_unless(container, pos, this)
  override def typ = GlobalSig.bool_type
}
