/*
 * Rule argument wrapping one term; printing preparation goes to the Prepenv's term-argument
 * handler.
 */
package kiv.rule

import kiv.expr._
import kiv.printer.Prepenv

case class Termarg(override val theterm : Expr) extends Rulearg {
  override def termargp = true
  override def prep(container: Any, pos : Int, pe : Prepenv) =
    pe.prep_termarg(container, pos, this)
  }
