/*
 * Parse node for a term metavariable that starts out known only by its symbol. The resolved Termmv
 * is stored into the mutable field later, and typ depends on that field being set.
 */
package kiv.parser

import kiv.mvmatch.Termmv

case class PrePolyTermmv(polytermmvsym: Symbol, _loc: Location, val optpretype: Option[PreType] = None) extends PreExpr with PreMetaVariable {
  override def locations = List(_loc)
  // assigned after construction, null until then
  var termmv: Termmv = _
  /**
   * Throws NullPointerException if called before termmv has been assigned.
   */
  override def typ = termmv.typ
  def nameloc = StringAndLocation(polytermmvsym.name, _loc)
}
