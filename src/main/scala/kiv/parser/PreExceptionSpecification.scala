/**
Exception specifications.
*/

package kiv.parser

import kiv.prog.Proc

/**
 * An exception specification: for an operation (PreOpExceptionSpecification) or the default
 * (PreDefaultExceptionSpecification), with its formula expr.
 */
abstract class PreExceptionSpecification(val expr: PreExpr) extends SourceLocation with ExtractPreExprs {
  def labelTokens: List[PreLabelToken] = expr.labelTokens
  def progTokens: List[StringAndLocation] = expr.progTokens
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = expr.getAllPreProc(knownProcs)
  def getAllMetaVars: List[PreMetaVariable] = expr.getAllMetaVars
}
