package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.MVentry

/**
 * Metavariable standing for a variable of its type and flexibility.
 */
case class Xmv(xmvsym: Symbol, override val typ: Type, override val flexiblep: Boolean) extends PatExpr with MVentry {
  def entrysym = xmvsym
  override def xmvp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_xmv(container, pos, this)
}
