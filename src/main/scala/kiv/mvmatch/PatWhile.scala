/*
 * Case class pairing the condition pattern patbxp with the loop-body pattern. The loop is typed
 * unit and printed via its Prepenv routine.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a while loop.
 */
case class PatWhile(override val patbxp: PatPExpr, override val patprog: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patwhile(container, pos, this)
}
