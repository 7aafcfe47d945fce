/*
 * Parse node for an already resolved Exprmv. It has a pattern form only, which is the Exprmv
 * itself, and it takes its type and name from it.
 */
package kiv.parser

import kiv.mvmatch._

case class PreExprmv(exprmv: Exprmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr: PatExpr = exprmv
  override def typ = exprmv.typ
  def nameloc = StringAndLocation(exprmv.entrysym.name, loc)
}
