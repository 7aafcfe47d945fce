package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a diamond formula: program pattern, postcondition and exception specifications.
 */
case class PatDiae(override val patprog: PatPExpr, override val patfma: PatExpr, override val patesl: PatEsl) extends PatExpr {
  override def patdiap() = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patdiae(container, pos, this)
}
