package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/**
 * Choose assignment: x gets a value for which the predicate chooseterm (a lambda over x) holds.
 * term is the same as chooseterm.
 */
case class Casg(vari : Xov, override val chooseterm : Expr) extends Assign {
  override def term : PExpr = chooseterm
  override def casgp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_casg(container, pos, this)
}
