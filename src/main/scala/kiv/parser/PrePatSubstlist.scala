package kiv.parser

import kiv.mvmatch.PatSubstlist
import kiv.util.KivType

/**
 * A substitution (pattern) of a rule argument: variables and the terms for them.
 */
case class PrePatSubstlist(patsuvarlist: List[PreExpr], patsutermlist: List[PreExpr]) extends KivType with SourceLocation with ExtractPreExprs {
  override def locations: List[Location] = (patsuvarlist ++ patsutermlist).flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = patsuvarlist ++ patsutermlist
  /** The resolved substitution; the expressions must have been inferred. */
  def respatsubstlist: PatSubstlist = PatSubstlist(patsuvarlist.map(_.resexpr), patsutermlist.map(_.resexpr))
}
