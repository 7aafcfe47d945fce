/*
 * Interleaved conditional pattern; as with the plain conditional, its type comes from the
 * then-branch pattern, and the else branch may be None; printed by prep_patitlif0.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an interleaved conditional with optional else branch.
 */
case class PatItlif0(override val patbxp: PatPExpr, override val patprog1: PatPExpr, override val optpatprog2: Option[PatPExpr]) extends PatProg {
  override def typ: Type = patprog1.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patitlif0(container, pos, this)
}
