/*
 * Defines a node that holds only a test expression. It always has unit type and never has a return
 * type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig

/*
---------------------
await program
---------------------
*/

case class Await(override val simplebxp : Expr) extends Prog {
  override def awaitp = true  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_await(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None  
}
