package kiv.parser

import kiv.signature.GlobalSig

/**
 * Boolean parse node holding one position and an optional operator or operator metavariable.
 */
case class PreLastExc(_loc: Location, optpreop: Option[PreOpOrOpmv]) extends PreExpr {
  override def locations = List(_loc)
  override def typ = GlobalSig.bool_type
}
