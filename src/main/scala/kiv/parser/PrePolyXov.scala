/*
 * Variable parse node known at first only by its symbol. The Xov is stored later, and typ reads
 * it.
 */
package kiv.parser

import kiv.expr.Xov

case class PrePolyXov(polyxovsym: Symbol, _loc: Location, override val optpretype: Option[PreType] = None) extends PreExpr with PreAnyXov {
  override def locations = List(_loc)
  // assigned after construction, null until then
  var xov: Xov = _
  /**
   * Throws NullPointerException until xov has been assigned.
   */
  override def typ = xov.typ
  override val xovsym = polyxovsym
  override val xovloc = _loc
}
