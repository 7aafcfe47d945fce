/**
Exception specification lists, ie lists of exception specifications.
*/

package kiv.parser

import kiv.prog.Proc

/**
 * A written list of exception specifications.
 */
case class PreEsl1(excspecs: List[PreExceptionSpecification]) extends PreEsl {
  override def locations: List[Location] = excspecs.flatMap(_.locations)
  override def getAllPreExprs: List[PreExpr] = excspecs.flatMap(_.getAllPreExprs)
  /**
   * Variables come from the expressions collected by getAllPreExprs, so they keep that order.
   */
  override def getAllPreXov: List[PreXov] = getAllPreExprs.flatMap(_.getAllPreXov)
  /**
   * Annotations are likewise found through those expressions, not by asking each specification.
   */
  override def getAllPreAnnotations: List[PreAnnotated] = getAllPreExprs.flatMap(_.getAllPreAnnotations)
  /**
   * The map is passed unchanged to each specification, which passes it on to its formula.
   */
  override def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = excspecs.flatMap(_.getAllPreProc(knownProcs))
  def getAllMetaVars: List[PreMetaVariable] = excspecs.flatMap(_.getAllMetaVars)
  def labelTokens: List[PreLabelToken] = excspecs.flatMap(_.labelTokens)
  def progTokens: List[StringAndLocation] = excspecs.flatMap(_.progTokens)
}
