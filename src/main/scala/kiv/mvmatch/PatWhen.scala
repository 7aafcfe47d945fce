/*
 * Case class wrapping one program pattern inside a when. It is typed unit and printed by its own
 * Prepenv routine.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a when program.
 */
case class PatWhen(override val patprog: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patwhen(container, pos, this)
}
