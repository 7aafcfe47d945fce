/*
 * Defines a node holding an optional variable and a body program. It has unit type and no return
 * type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig

case class ReturnAsg(override val optXov : Option[Xov], override val body: PExpr) extends Prog {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_returnasg(container, pos, this)
  override def returnasgp = true
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
