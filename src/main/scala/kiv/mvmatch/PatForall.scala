/*
 * Program pattern for forall, with a variable list, a simple test, a body and an optional fairness
 * flag; its type is always unit and prep_patforall prints it.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a forall program with its optional fairness.
 */
case class PatForall(override val patforallvl: PatVl, override val patsimplebxp: PatExpr, override val patprog: PatPExpr, override val patoptrgfair: Option[Boolean]) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patforall(container, pos, this)
}
