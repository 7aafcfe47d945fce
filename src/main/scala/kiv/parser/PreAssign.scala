/*
 * Models parsed assignment forms under one sealed base. Each variant reports its source locations
 * and the pre-expressions it contains, with the assigned variable first.
 */
package kiv.parser

import kiv.util.KivType

sealed abstract class PreAssign extends KivType with SourceLocation with ExtractPreExprs {
  /**
   * Both token lists default to empty, and no variant here overrides them.
   */
  def labelTokens: List[PreLabelToken] = Nil
  def progTokens: List[StringAndLocation] = Nil
}

case class PreAsg(patvar: PreExpr, patterm: PrePExpr) extends PreAssign
{
  override def locations = patvar.locations ++ patterm.locations
  def getAllPreExprs = patvar :: patterm.getAllPreExprs
}

case class PreRasg(patvar: PreExpr, rasgLocation : Location) extends PreAssign
{
  /**
   * The variable's locations come first, then the location stored with the random assignment
   * itself.
   */
  override def locations = patvar.locations :+ rasgLocation
  def getAllPreExprs = List(patvar)
}

case class PreCasg(patvar: PreExpr, patchooseterm: PreExpr) extends PreAssign
{
  override def locations = patvar.locations ++ patchooseterm.locations
  def getAllPreExprs = List(patvar, patchooseterm)
}
