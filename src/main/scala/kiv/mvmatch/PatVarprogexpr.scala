package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a program over a variable list used as expression.
 */
case class PatVarprogexpr(override val patvl: PatVl, override val patprog: PatPExpr) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patvarprogexpr(container, pos, this)
}
