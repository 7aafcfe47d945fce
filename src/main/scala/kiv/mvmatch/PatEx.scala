package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for an existential quantification over a variable-list pattern.
 */
case class PatEx(override val patvl: PatVl, override val patfma: PatExpr) extends PatExpr {
  override def patexp = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patex(container, pos, this)
}
