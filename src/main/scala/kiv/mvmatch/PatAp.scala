package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for an application: function pattern and argument patterns.
 */
case class PatAp(override val patfct: PatExpr, override val pattermlist: List[PatExpr]) extends PatExpr {
  override def patapp = true
  override def typ: Type = patfct.typ.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patap(container, pos, this)
}
