package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.MVentry

/**
 * Metavariable standing for a term of its type. A static one (flexiblep false) stands only for
 * terms without flexible variables. onlytopvarsp records the parser setting of the same name
 * (Sigmvtype.onlytopvars) at the time the metavariable was made.
 */
case class Termmv(termmvsym: Symbol, override val typ: Type, override val flexiblep: Boolean, onlytopvarsp: Boolean)
    extends PatExpr with MVentry {
  def entrysym = termmvsym
  override def termmvp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_termmv(container, pos, this)
}
