package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a compound; its type is the type of the second program.
 */
case class PatComp(override val patprog1: PatPExpr, override val patprog2: PatPExpr) extends PatProg {
  override def typ: Type = patprog2.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patcomp(container, pos, this)
}
