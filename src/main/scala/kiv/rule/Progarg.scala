/*
 * Rule argument wrapping one program expression; printing preparation goes to the Prepenv's
 * program-argument handler.
 */
package kiv.rule

import kiv.expr._
import kiv.printer.Prepenv

case class Progarg(override val theprog : PExpr) extends Rulearg {
  override def progargp = true
  override def prep(container: Any, pos : Int, pe : Prepenv) =
    pe.prep_progarg(container, pos, this)
  }
