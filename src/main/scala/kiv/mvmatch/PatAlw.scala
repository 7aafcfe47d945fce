/*
 * Holds the formula sub-pattern under Alw, types the whole pattern as boolean and hands printing
 * to the Prepenv.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for the temporal formula Alw.
 */
case class PatAlw(override val patfma: PatExpr) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patalw(container, pos, this)
}
