/*
 * Defines a loop node pairing a body with a counter expression. The node has unit type but passes
 * the body's return type through.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.signature.GlobalSig

import kiv.util._

/*
---------------------
loop Programs
---------------------
*/

case class Loop(override val prog : PExpr, override val cxp : Expr) extends Prog {
  // The counter must be of nat type and the body exactly of unit type, with no tyovp exemption.
  // Both checks are skipped while convert2526.convert2526 is set.
  if (!convert2526.convert2526) {
    if (cxp.typ != GlobalSig.nat_type)
      throw Typeerror("Counter of a Loop must have type nat")
  }
  if (!convert2526.convert2526) {
    if (prog.typ != GlobalSig.unit_type)
      throw Typeerror("Program in a While* must have type unit")
  }
  override def loopp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_loop(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype = prog.optreturntype
}
