/*
 * Holds the formula sub-pattern under Ev, types the pattern as boolean and prints through the
 * Prepenv's patev routine.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for the temporal formula Ev.
 */
case class PatEv(override val patfma: PatExpr) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patev(container, pos, this)
}
