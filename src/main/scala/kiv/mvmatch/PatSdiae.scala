package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a strong diamond formula: program pattern, postcondition and exception specifications.
 */
case class PatSdiae(override val patprog: PatPExpr, override val patfma: PatExpr, override val patesl: PatEsl) extends PatExpr {
  override def patsdiap() = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patsdiae(container, pos, this)
}
