package kiv.parser

import kiv.mvmatch._

/**
 * Parse node for a resolved Termmv. Its pattern form is the Termmv itself, and its name and type
 * come from it.
 */
case class PreTermmv(termmv: Termmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr: PatExpr = termmv
  override def typ = termmv.typ
  def nameloc = StringAndLocation(termmv.entrysym.name, loc)
}
