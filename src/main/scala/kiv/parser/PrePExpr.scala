package kiv.parser

import kiv.util.KivType

/**
 * Result of parsing an expression or a program (or an application whose arguments are
 * programs), before type inference. PreExpr, PreProg and PrePAp are its kinds; preexprp and
 * preprogp tell them apart.
 */
abstract class PrePExpr extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens with PrePExprExtractFct {
  def preexprp: Boolean = false
  def preprogp: Boolean = false
  def prepapp: Boolean = false
  /** The resolved program expression (or pattern), set by type inference; null before. */
  var respexpr: kiv.mvmatch.PatPExpr = _
}
