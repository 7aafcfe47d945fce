/**
Exception handler lists, ie lists of exception handlers.
*/

package kiv.parser

import kiv.prog._
import kiv.mvmatch.Ehlmv

/**
 * Base for parsed exception handler lists, where every extraction query defaults to an empty list
 * and subclasses must supply only getAllMetaVars. PreEhlmv, the metavariable node built on an
 * Ehlmv, adds empty token lists and reports itself as its one metavariable.
 */
abstract class PreEhl extends SourceLocation with ExtractPreExprs with ExtractTokens {
  def getAllPreXov: List[PreXov] = Nil
  def getAllPreTypes: List[PreType] = Nil
  def getAllPreAnnotations: List[PreAnnotated] = Nil
  def getAllPreReturns: List[PreReturnProg] = Nil
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = Nil
  def getAllPreExprs: List[PreExpr] = Nil
  def getAllMetaVars: List[PreMetaVariable]
  override def keywordTokens: List[StringAndLocation] = Nil
}

case class PreEhlmv(ehlmv: Ehlmv, loc: Location) extends PreEhl with PreMetaVariable {
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
  /**
   * Pairs the metavariable's entry symbol name with the position where it was parsed.
   */
  def nameloc: StringAndLocation = StringAndLocation(ehlmv.entrysym.name, loc)
  /**
   * A metavariable has no inner structure, so it is its own only extractable content.
   */
  def getAllMetaVars: List[PreMetaVariable] = List(this)
}
