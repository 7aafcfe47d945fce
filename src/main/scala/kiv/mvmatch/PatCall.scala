package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a procedure call: the procedure is fixed, the arguments are patterns.
 */
case class PatCall(override val proc: Proc, override val patapl: PatApl) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patcall(container, pos, this)
}
