/*
 * Loop pattern holding a body pattern and a counter-expression pattern; matching takes the body
 * first, the type is unit, and prep_patloop prints it.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a loop with its counter expression.
 */
case class PatLoop(override val patprog: PatPExpr, override val patcxp: PatExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patloop(container, pos, this)
}
