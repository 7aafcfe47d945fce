package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a return with optional label and optional returned value.
 */
case class PatReturnProg(override val returnlabel: Option[String], override val patreturnexpr: Option[PatPExpr]) extends PatProg {
  /** Like ReturnProg, the statement itself has a type variable as type. */
  override def typ: Type = GlobalSig.typevara
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patreturnprog(container, pos, this)
}
