/*
 * Declares the extractors each program node must provide, with the same names and results as
 * PreExpr's, so expression and program trees can search each other. getAllLabels is derived from
 * getAllPreAnnotations.
 */
package kiv.parser

import kiv.expr._
import kiv.prog.Proc

trait PrePExprExtractFct {
  this: PrePExpr =>

  def getAllPreExprs: List[PreExpr]

  def getAllPreAnyXov: List[PreAnyXov]

  def getAllPreXov: List[PreXov]

  def getAllPreTypes: List[PreType]

  def getFreePreXovs: List[PreXov]

  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov]

  def getAllPreNumint: List[PreNumint]

  def getAllPreNumstring: List[PreNumstring]

  def getAllPreAnnotations: List[PreAnnotated]

  def getAllPreReturns: List[PreReturnProg]

  def getAllPreOp: List[PreOp]

  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc]

  def getAllMetaVars: List[PreMetaVariable]

  // labels of all annotations
  def getAllLabels: List[StringAndLocation] =
    // Each annotation adds whatever its optlabel holds, so annotations without a label add
    // nothing; the order follows getAllPreAnnotations.
    getAllPreAnnotations.flatMap(x => x.optlabel)
}
