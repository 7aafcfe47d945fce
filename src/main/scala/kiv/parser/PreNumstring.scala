package kiv.parser

import kiv.expr.{Numstring, Type}

/**
 * The type is given at construction, so typ works before num is assigned.
 */
case class PreNumstring(numstring: String, typ: Type, _loc: Location) extends PreExpr {
  override def locations = List(_loc)
  // assigned after construction, null until then
  var num: Numstring = _
}
