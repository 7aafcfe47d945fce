/*
 * Models parsed variable-declaration lists in three shapes: a plain declaration list, two lists
 * around a metavariable, and a lone metavariable. Each shape gathers locations, expressions,
 * metavariables and tokens by flattening over its declarations.
 */
package kiv.parser

import kiv.mvmatch.Vdlmv
import kiv.util._

/**
 * The token accessors scan only patvdecllist1, so a shape holding more lists must extend them.
 */
sealed abstract class PreVdl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  def patvdecllist1:List[PreVdecl]
  def getAllMetaVars:List[PreMetaVariable]
  /* progtokens, which are tokens which belong to a program could by empty */
  def progTokens = patvdecllist1.flatMap(_.progTokens)
  def labelTokens = patvdecllist1.flatMap(_.labelTokens)
  def keywordTokens = patvdecllist1.flatMap(_.keywordTokens)
}

case class PreVdl1(patvdecllist1: List[PreVdecl]) extends PreVdl {
  override def locations = patvdecllist1.flatMap(_.locations)
  def getAllPreExprs = patvdecllist1.flatMap(_.getAllPreExprs)
  def getAllMetaVars = getAllPreExprs.flatMap(_.getAllMetaVars)
}

case class PreVdl3(patvdecllist1: List[PreVdecl], vdlmv: PreVdlmv, patvdecllist2: List[PreVdecl]) extends PreVdl {
  override def locations = patvdecllist1.flatMap(_.locations) ++ List(vdlmv.loc) ++ patvdecllist2.flatMap(_.locations)
  def getAllPreExprs = (patvdecllist1 ++ patvdecllist2).flatMap(_.getAllPreExprs)

  /**
   * super covers only the first list, so the second is appended to keep source order.
   */
  override def progTokens = super.progTokens ::: patvdecllist2.flatMap(_.progTokens)
  override def labelTokens = super.labelTokens ::: patvdecllist2.flatMap(_.labelTokens)
  override def keywordTokens = super.keywordTokens ::: patvdecllist2.flatMap(_.keywordTokens)

  /**
   * The metavariable goes first: if the expressions yield a and b, the result is vdlmv, a, b.
   */
  def getAllMetaVars = vdlmv :: getAllPreExprs.flatMap(_.getAllMetaVars)
}

/**
 * It has no declarations, so its token lists are empty and its only metavariable is itself.
 */
case class PreVdlmv(vdlmv:Vdlmv, loc: Location) extends PreVdl with PreMetaVariable {
  override def locations = List(loc)
  def getAllPreExprs: List[PreExpr] = Nil
  def patvdecllist1: List[PreVdecl] = Nil
  def nameloc = StringAndLocation(vdlmv.entrysym.name, loc)
  def getAllMetaVars: List[PreMetaVariable] = List(this)
}
