/*
 * Boolean RGFma node that, unlike Rgbox0, also stores a run expression, which the rebuild methods
 * take in and compare through the roptrun option.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class Rgdia0(override val vl:List[Xov], override val rely:Expr, override val guar:Expr, override val inv:Expr, override val run:Expr, override val prog:PExpr, override val fma:Expr, 
              override val exceptions:List[ExceptionSpecification])
            extends RGFma {
  /**
   * Returns this only when all eight parts, run included, are the identical objects; roptrun.get
   * throws if given None, so callers must pass Some.
   */
  def RGFma(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma = 
          if((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (roptrun.get eq run) && (prog eq rprog) && 
              (fma eq rfma) && (exceptions eq rex)) this else Rgdia0(rvl, rrely, rguar, rinv, roptrun.get, rprog, rfma, rex)
  def RGFma_noeqcheck(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma =
          // Always builds a new node, still unwrapping roptrun with get.
          Rgdia0(rvl, rrely, rguar, rinv, roptrun.get, rprog, rfma, rex)
  /**
   * Like RGFma, but yields null rather than this when nothing changed, so callers must test for
   * null.
   */
  def RGFma_nullifeq(rvl:List[Xov], rrely:Expr, rguar:Expr, rinv:Expr, roptrun:Option[Expr], rprog:PExpr, rfma:Expr, rex:List[ExceptionSpecification]): RGFma =
          if((vl eq rvl) && (rely eq rrely) && (guar eq rguar) && (inv eq rinv) && (roptrun.get eq run) && (prog eq rprog) && 
              (fma eq rfma) && (exceptions eq rex)) null
          else Rgdia0(rvl, rrely, rguar, rinv, roptrun.get, rprog, rfma, rex)
  /**
   * Exposes the run wrapped in Some, matching the option the rebuild methods receive.
   */
  def optrun: Option[Expr] = Some(run)
  override def rgdiap = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_rgdia(container, pos, this)
  override def typ = GlobalSig.bool_type
}
