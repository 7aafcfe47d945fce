/*
 * Interleaved nondeterministic choice between two program patterns, matched left then right; the
 * type is always unit and prep_patitlpor prints it.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an interleaved nondeterministic choice.
 */
case class PatItlpor(override val patprog1: PatPExpr, override val patprog2: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patitlpor(container, pos, this)
}
