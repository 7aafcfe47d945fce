/*
 * Interleaved let pattern that pairs a declaration-list pattern with a body program pattern; its
 * type is fixed to unit and prep_patitllet prints it.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an interleaved let block.
 */
case class PatItllet(override val patvdl: PatVdl, override val patprog: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patitllet(container, pos, this)
}
