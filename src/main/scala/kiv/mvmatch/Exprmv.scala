package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.MVentry

/**
 * Metavariable standing for any expression of its type (formulas, terms, programs' expressions).
 */
case class Exprmv(exprmvsym: Symbol, override val typ: Type) extends PatExpr with MVentry {
  /**
   * The metavariable's own symbol is its entry symbol.
   */
  def entrysym = exprmvsym
  override def exprmvp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_exprmv(container, pos, this)
}
