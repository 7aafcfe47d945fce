/*
 * Keeps the two program sub-patterns and hands printing to the Prepenv's patapar routine.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an asynchronous parallel composition.
 */
case class PatApar(override val patprog1: PatPExpr, override val patprog2: PatPExpr) extends kiv.mvmatch.Apar {
  /**
   * The type is unit whatever the operands are, unlike PatComp, which takes the second program's
   * type.
   */
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patapar(container, pos, this)
}
