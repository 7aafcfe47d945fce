/*
 * Wraps one formula as a rule argument that the printer handles.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Fmaarg(override val thefma: Expr) extends Rulearg {
  override def fmaargp = true
  /**
   * Printing is handed back to the Prepenv, which gets this argument itself.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_fmaarg(container, pos, this)
}
