/**
Exception handlers.
*/

package kiv.parser

import kiv.prog._

/**
 * Parsed exception handlers: the base class forwards every extraction query to the handler body.
 * There are two subclasses, one for an operator case and one for a default case. Each puts its
 * keyword's location first in locations, appends its keyword token to the end of progTokens and
 * supplies getAllPreExprs.
 */
abstract class PreExceptionHandler(val prog: PrePExpr) extends SourceLocation with ExtractPreExprs {
  def getAllPreXov: List[PreXov] = prog.getAllPreXov
  def getAllPreTypes: List[PreType] = prog.getAllPreTypes
  def getAllPreAnnotations: List[PreAnnotated] = prog.getAllPreAnnotations
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = prog.getAllPreProc(knownProcs)
  def labelTokens: List[PreLabelToken] = prog.labelTokens
  def progTokens: List[StringAndLocation] = prog.progTokens
}

case class PreOpHandler(op: PreOpOrOpmv, _prog: PrePExpr, caseToken: StringAndLocation) extends PreExceptionHandler(_prog) {
  /**
   * Order is the case keyword, then the operator, then the body.
   */
  override def locations: List[Location] = caseToken.loc :: op.locations ++ prog.locations
  /**
   * The keyword is appended after the body's tokens, while locations put it first.
   */
  override def progTokens: List[StringAndLocation] = super.progTokens :+ caseToken
  /**
   * Example: a handler on a concrete PreOp yields that op followed by the body's expressions. A
   * PreOpmv adds nothing in front of them.
   */
  def getAllPreExprs: List[PreExpr] = (op match {
    case op: PreOp => op :: Nil
    case _: PreOpmv => Nil
  }) ::: prog.getAllPreExprs
}

case class PreDefaultHandler(_prog: PrePExpr, defaultToken: StringAndLocation) extends PreExceptionHandler(_prog) {
  /**
   * The default keyword comes first, then the body's positions.
   */
  override def locations: List[Location] = defaultToken.loc :: prog.locations
  override def progTokens: List[StringAndLocation] = super.progTokens :+ defaultToken
  def getAllPreExprs: List[PreExpr] = prog.getAllPreExprs
}
