/*
 * Case class pairing the pattern of the protected program with a pattern for its handlers.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a try-catch with a handler-list pattern.
 */
case class PatTryCatch(override val patprog: PatPExpr, override val patehl: PatEhl) extends PatProg {
  /**
   * The type follows the program pattern instead of being fixed to unit.
   */
  override def typ: Type = patprog.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_pattrycatch(container, pos, this)
}
