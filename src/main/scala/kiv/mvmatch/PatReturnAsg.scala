/*
 * Case class pairing an optional PatPExpr pattern with a body pattern, and typed unit.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an assignment of a returned value.
 */
case class PatReturnAsg(override val patoptXov: Option[PatPExpr], override val patbody: PatPExpr) extends PatProg {
  /**
   * This flag lets code recognise this pattern kind without a type test.
   */
  override def patreturnasgp = true
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patreturnasg(container, pos, this)
}
