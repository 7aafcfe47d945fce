/*
 * Case class holding the two program patterns that are composed in parallel. It is typed unit and
 * printed through its own Prepenv routine.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a parallel composition (rpar).
 */
case class PatRpar(override val patprog1: PatPExpr, override val patprog2: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patrpar(container, pos, this)
}
