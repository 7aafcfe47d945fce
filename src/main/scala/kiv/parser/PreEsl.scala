/**
Exception specification lists, ie lists of exception specifications.
*/

package kiv.parser

import kiv.mvmatch.Eslmv
import kiv.prog.Proc

/**
 * Base for parsed exception specification lists: the collection queries default to empty, while
 * getAllMetaVars and both token lists are left to subclasses. PreEslmv, a metavariable node built
 * on an Eslmv, returns no tokens and lists itself as its only metavariable.
 */
abstract class PreEsl extends SourceLocation with ExtractPreExprs {
  def getAllPreXov: List[PreXov] = Nil
  def getAllPreAnnotations: List[PreAnnotated] = Nil
  def getAllPreExprs: List[PreExpr] = Nil
  def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = Nil
  def getAllMetaVars: List[PreMetaVariable]
  def labelTokens: List[PreLabelToken]
  def progTokens: List[StringAndLocation]
}

case class PreEslmv(eslmv: Eslmv, loc: Location) extends PreEsl with PreMetaVariable {
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
  def getAllMetaVars: List[PreMetaVariable] = List(this)
  /**
   * Uses the entry symbol's name together with the parse position.
   */
  def nameloc: StringAndLocation = StringAndLocation(eslmv.entrysym.name, loc)
}
