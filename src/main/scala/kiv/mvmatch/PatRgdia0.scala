/*
 * Case class with the same fields as PatRgbox0, plus a patrun formula pattern placed before the
 * program. It is a formula pattern, so its type is boolean.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a rely-guarantee diamond formula.
 */
case class PatRgdia0(override val patvl: PatVl, override val patrely: PatExpr, override val patguar: PatExpr, override val patinv: PatExpr, override val patrun: PatExpr, override val patprog: PatPExpr, override val patfma: PatExpr, override val patesl: PatEsl) extends PatExpr {
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patrgdia0(container, pos, this)
}
