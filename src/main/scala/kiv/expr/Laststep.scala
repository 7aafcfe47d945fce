package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * The temporal formula "last": holds in the last state of a (finite) run.
 */
case object Laststep extends Expr {
  override def lastp = true
  override def typ: Type = GlobalSig.bool_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_laststep(container, pos, this)
}
