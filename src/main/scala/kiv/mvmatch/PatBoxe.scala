package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a box formula: program pattern, postcondition and exception specifications.
 */
case class PatBoxe(override val patprog: PatPExpr, override val patfma: PatExpr, override val patesl: PatEsl) extends PatExpr {
  override def patboxp() = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patboxe(container, pos, this)
}
