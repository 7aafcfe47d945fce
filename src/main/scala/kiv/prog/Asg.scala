/*
 * Marks the plain assignment among Assign kinds through asgp and hands printing to prep_asg.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/**
 * Assignment x := t.
 */
case class Asg(vari : Xov, override val term : PExpr) extends Assign {
  override def asgp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_asg(container, pos, this)
}
