package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for lastexc, with an optional operation pattern.
 */
case class PatLastExc(override val patoptop: Option[PatOp]) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patlastexc(container, pos, this)
}
