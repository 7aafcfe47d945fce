package kiv.parser

import kiv.expr.{Numint, Type}

/**
 * Each instance draws a fresh system type variable. typ reads num, so num must be set first.
 */
case class PreNumint(numint: BigInt, typelist: List[Type], _loc: Location) extends PreExpr {
  override def locations = List(_loc)

  val stv = PreSysTyOv.generateNextPreSysTyOv
  // assigned after construction, null until then
  var num: Numint = _
  override def typ = num.typ
}
