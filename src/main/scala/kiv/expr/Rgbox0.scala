/*
 * Boolean RGFma node holding variables, rely, guar, inv, a program, a formula and exception
 * specifications, but no run expression.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Rgbox0(override val vl:List[Xov], override val rely:Expr, override val guar:Expr, override val inv:Expr, override val prog:PExpr, override val fma:Expr, override val exceptions:List[ExceptionSpecification])
            extends RGFma {
  /**
   * The roptrun argument is ignored because this node stores no run; returns this when every other
   * argument is the identical object, else a new Rgbox0.
   */
  def RGFma(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma = 
          if((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) this else Rgbox0(rvl, rrely, rguar, rinv, rprog, rfma, rex)
  def RGFma_noeqcheck(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma =
          Rgbox0(rvl, rrely, rguar, rinv, rprog, rfma, rex)
  /**
   * Same identity test as RGFma, but yields null instead of this when nothing changed, so callers
   * must check for null before using the result.
   */
  def RGFma_nullifeq(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma =
          if((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (prog eq rprog) && (fma eq rfma) && (exceptions eq rex)) null
          else Rgbox0(rvl, rrely, rguar, rinv, rprog, rfma, rex)
  /**
   * Always None, since this node stores no run expression.
   */
  def optrun: Option[Expr] = None
  override def rgboxp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_rgbox(container, pos, this)
  override def typ = GlobalSig.bool_type
}
