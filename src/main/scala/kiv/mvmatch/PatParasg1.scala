/*
 * Case class holding a list of assignment patterns without a list metavariable, unlike PatParasg3.
 * Its type is unit.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a parallel assignment.
 */
case class PatParasg1(override val patassignlist1: List[PatAssign]) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patparasg1(container, pos, this)
}
