package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * The temporal formula "blocked": the current step of the run is a blocked step.
 */
case object Blocked extends Expr {
  override def blockedp = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_blocked(container, pos, this)
}
