package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a parallel assignment: assignment patterns before and after an assignment metavariable.
 */
case class PatParasg3(override val patassignlist1: List[PatAssign], override val parasgmv: Parasgmv, override val patassignlist2: List[PatAssign]) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patparasg3(container, pos, this)
}
