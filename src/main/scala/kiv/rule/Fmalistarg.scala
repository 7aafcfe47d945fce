/*
 * Wraps a list of formulas as a rule argument that the printer handles.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Fmalistarg(override val thefmalist: List[Expr]) extends Rulearg {
  /**
   * The true flag marks this argument kind through the Rulearg interface.
   */
  override def fmalistargp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_fmalistarg(container, pos, this)
}
