/*
 * For an applied program node, runs each extractor on pfct and then on every element of ptermlist,
 * joining the results with :::. The function's results therefore come first, followed by those of
 * the arguments in order. Duplicates are kept, and knownProcs and boundXovs pass through
 * unchanged.
 */
package kiv.parser

import scala.language.postfixOps

import kiv.expr._
import kiv.prog.Proc

trait PrePApExtractFct { this: PrePAp =>

  def getAllPreExprs: List[PreExpr] = pfct.getAllPreExprs ::: (ptermlist flatMap (_ getAllPreExprs))

  def getAllPreAnyXov: List[PreAnyXov] = pfct.getAllPreAnyXov ::: (ptermlist flatMap (_ getAllPreAnyXov))

  def getAllPreXov: List[PreXov] = pfct.getAllPreXov ::: (ptermlist flatMap (_ getAllPreXov))

  def getAllPreTypes: List[PreType] = pfct.getAllPreTypes ::: (ptermlist flatMap (_ getAllPreTypes))

  /**
   * Uses the parts' no-argument versions, so each part starts with an empty bound list.
   */
  def getFreePreXovs: List[PreXov] = pfct.getFreePreXovs ::: (ptermlist flatMap (_ getFreePreXovs))

  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov] =
    pfct.getFreePreXovs(boundXovs) ::: (ptermlist flatMap (_ getFreePreXovs(boundXovs)))

  def getAllPreNumint: List[PreNumint] = pfct.getAllPreNumint:::(ptermlist flatMap (_ getAllPreNumint))

  def getAllPreNumstring: List[PreNumstring] = pfct.getAllPreNumstring:::(ptermlist flatMap (_ getAllPreNumstring))

  def getAllPreAnnotations: List[PreAnnotated] = pfct.getAllPreAnnotations:::(ptermlist flatMap (_ getAllPreAnnotations))

  def getAllPreReturns: List[PreReturnProg] = pfct.getAllPreReturns:::(ptermlist flatMap (_ getAllPreReturns))

  def getAllPreOp: List[PreOp] = pfct.getAllPreOp:::(ptermlist flatMap (_ getAllPreOp))

  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = pfct.getAllPreProc(knownProcs):::(ptermlist flatMap (_ getAllPreProc(knownProcs)))

  def getAllMetaVars: List[PreMetaVariable] = pfct.getAllMetaVars:::(ptermlist flatMap (_ getAllMetaVars))
}
