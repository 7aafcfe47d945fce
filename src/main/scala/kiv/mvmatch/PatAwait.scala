/*
 * Stores the condition pattern of an await; the pattern is unit-typed and is printed by the
 * Prepenv.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an await.
 */
case class PatAwait(override val patsimplebxp: PatExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patawait(container, pos, this)
}
