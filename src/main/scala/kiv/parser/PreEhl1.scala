/**
Exception handler lists, ie lists of exception handlers.
*/

package kiv.parser

import kiv.prog.Proc

/**
 * A written list of exception handlers.
 */
case class PreEhl1(handlers: List[PreExceptionHandler]) extends PreEhl {
  /**
   * Every query below concatenates the handlers' results in list order.
   */
  override def locations: List[Location] = handlers.flatMap(_.locations)
  override def getAllPreXov: List[PreXov] = handlers.flatMap(_.getAllPreXov)
  override def getAllPreTypes: List[PreType] = handlers.flatMap(_.getAllPreTypes)
  override def getAllPreAnnotations: List[PreAnnotated] = handlers.flatMap(_.getAllPreAnnotations)
  /**
   * Returns are gathered only from each handler's program.
   */
  override def getAllPreReturns: List[PreReturnProg] = handlers.flatMap(_.prog.getAllPreReturns)
  /**
   * The map is passed on unchanged to every handler; it defaults to empty when no procedures are
   * given.
   */
  override def getAllPreProc(knownProcs: Map[String, Proc] = Map()): List[PreProc] = handlers.flatMap(_.getAllPreProc(knownProcs))
  override def getAllPreExprs: List[PreExpr] = handlers.flatMap(_.getAllPreExprs)
  /**
   * Meta-variables are taken from each handler's program only, not from the handler itself.
   */
  def getAllMetaVars: List[PreMetaVariable] = handlers.flatMap(_.prog.getAllMetaVars)
  def labelTokens: List[PreLabelToken] = handlers.flatMap(_.labelTokens)
  def progTokens: List[StringAndLocation] = handlers.flatMap(_.progTokens)
}
