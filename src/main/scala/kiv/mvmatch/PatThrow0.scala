package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}

/**
 * Pattern for a throw of an operation; the type of the thrown value is fixed.
 */
case class PatThrow0(patop: PatOp, override val typ: Type) extends PatProg {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patthrow0(container, pos, this)
}
