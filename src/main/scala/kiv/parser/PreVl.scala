package kiv.parser

import kiv.mvmatch.Vlmv
import kiv.util.KivType

/**
 * Variable lists of binders, choose and forall: a plain list (PreVl1), a list with a list
 * meta-variable in the middle (PreVl3) or a list meta-variable (PreVlmv).
 */
sealed abstract class PreVl extends KivType with SourceLocation with ExtractPreExprs {
  def patvarlist1: List[PreExpr]
  def getAllMetaVars: List[PreMetaVariable]
}

case class PreVl1(patvarlist1: List[PreExpr]) extends PreVl {
  override def locations: List[Location] = patvarlist1.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = patvarlist1
  def getAllMetaVars: List[PreMetaVariable] = patvarlist1.flatMap(_.getAllMetaVars)
}

case class PreVl3(patvarlist1: List[PreExpr], vlmv: PreVlmv, patvarlist2: List[PreExpr]) extends PreVl {
  override def locations: List[Location] = patvarlist1.flatMap(_.locations) ++ List(vlmv.loc) ++ patvarlist2.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = patvarlist1 ++ patvarlist2
  def getAllMetaVars: List[PreMetaVariable] = vlmv :: getAllPreExprs.flatMap(_.getAllMetaVars)
}

case class PreVlmv(vlmv: Vlmv, loc: Location) extends PreVl with PreMetaVariable {
  override def locations: List[Location] = List(loc)
  def patvarlist1: List[PreExpr] = Nil
  def getAllPreExprs: List[PreExpr] = Nil
  def getAllMetaVars: List[PreMetaVariable] = List(this)
  def nameloc: StringAndLocation = StringAndLocation(vlmv.entrysym.name, loc)
}
