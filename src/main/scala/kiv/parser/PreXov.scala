package kiv.parser

import kiv.expr.Xov

/**
 * Variable parse node that holds an already known Xov. Its type and symbol come from that Xov, and
 * its single position comes from the parser.
 */
case class PreXov(xov: Xov, _loc: Location, override val optpretype: Option[PreType] = None) extends PreExpr with PreAnyXov {
  override def locations = List(_loc)
  override def typ = xov.typ
  override val xovsym = xov.xovsym
  override val xovloc = _loc
}
