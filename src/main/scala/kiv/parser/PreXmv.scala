package kiv.parser

import kiv.mvmatch._

/**
 * Parse node for a resolved Xmv. Its pattern form is the Xmv itself, and its name and type come
 * from it.
 */
case class PreXmv(xmv: Xmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr: PatExpr = xmv
  override def typ = xmv.typ
  def nameloc = StringAndLocation(xmv.entrysym.name, loc)
}
