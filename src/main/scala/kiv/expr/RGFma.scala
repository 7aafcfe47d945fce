package kiv.expr

/**
 * Rely-guarantee formulas Rgbox0 and Rgdia0 (the latter has a run formula, optrun).
 */
abstract class RGFma extends Expr {
  override def vl: List[Xov]
  override def rely: Expr
  override def guar: Expr
  override def inv: Expr
  def optrun: Option[Expr]
  override def prog: PExpr
  override def fma: Expr
  override def exceptions: List[ExceptionSpecification]
  /** Rebuilds this kind of formula; returns this when all parts are the identical objects. */
  def RGFma(rvl: List[Xov], rrely: Expr, rguar: Expr, rinv: Expr, roptrun: Option[Expr], rprog: PExpr, rfma: Expr,
            rex: List[ExceptionSpecification]): RGFma
  def RGFma_noeqcheck(rvl: List[Xov], rrely: Expr, rguar: Expr, rinv: Expr, roptrun: Option[Expr], rprog: PExpr, rfma: Expr,
                      rex: List[ExceptionSpecification]): RGFma
  /** Like RGFma, but returns null when all parts are the identical objects. */
  def RGFma_nullifeq(rvl: List[Xov], rrely: Expr, rguar: Expr, rinv: Expr, roptrun: Option[Expr], rprog: PExpr, rfma: Expr,
                     rex: List[ExceptionSpecification]): RGFma
}
