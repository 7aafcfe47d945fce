/*
 * Interleaved choose pattern holding a variable list, a simple test, the chosen program and the
 * ifnone program; it is typed as unit and printed through prep_patitlchoose.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an interleaved choose with its ifnone program.
 */
case class PatItlchoose(override val patchoosevl: PatVl, override val patsimplebxp: PatExpr, override val patprog: PatPExpr, override val patprog2: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patitlchoose(container, pos, this)
}
