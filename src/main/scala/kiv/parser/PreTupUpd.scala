package kiv.parser

import kiv.expr._

/**
 * Each instance draws a fresh system type variable. typ needs op assigned first.
 */
case class PreTupUpd(argno: Int) extends PreExpr {
  val stv = PreSysTyOv.generateNextPreSysTyOv
  // assigned after construction, null until then
  var op: Op = _
  override def typ = op.typ
}
