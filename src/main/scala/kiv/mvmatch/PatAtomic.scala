package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an atomic program; the mover type is fixed.
 */
case class PatAtomic(override val patmovertype: AtomicMoverType, override val patsimplebxp: PatExpr, override val patprog: PatPExpr) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patatomic(container, pos, this)
}
