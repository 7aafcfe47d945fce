/*
 * Defines a node wrapping the single expression fma. It always has unit type and no return type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig

case class Exprprog(override val fma: Expr) extends Prog {
  override def exprprogp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_exprprog(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None  
}
