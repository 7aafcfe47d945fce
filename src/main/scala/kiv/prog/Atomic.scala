/*
 * Defines an atomic node holding a mover type, a test and a body. Its type and return type are the
 * body's.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

case class Atomic(override val movertype : AtomicMoverType, override val simplebxp : Expr, override val prog : PExpr) extends Prog {
  override def atomicp = true  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_atom(container, pos, this)
  def typ : Type = prog.typ
  def optreturntype = prog.optreturntype
}
