/*
 * Case class holding, in order, the two formula patterns of Unless. Its type is boolean, and it is
 * printed through its own Prepenv routine.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for the temporal formula Unless.
 */
case class PatUnless(override val patfma1: PatExpr, override val patfma2: PatExpr) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patunless(container, pos, this)
}
