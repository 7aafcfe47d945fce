/*
 * Keeps a fixed procedure, an argument-list pattern and the expression pattern patcxp; the pattern
 * is unit-typed and is printed through the Prepenv.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a bounded procedure call.
 */
case class PatBcall(override val proc: Proc, override val patapl: PatApl, override val patcxp: PatExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patbcall(container, pos, this)
}
