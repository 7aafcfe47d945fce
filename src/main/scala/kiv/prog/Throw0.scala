/*
 * Defines a throw node for an operation, with its type stored as a field. It never has a return
 * type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj
import kiv.expr._

/*
---------------------
throw Programs
---------------------
*/

case class Throw0(override val op : Op, typ : Type) extends Prog {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_throw(container, pos, this)
  override def throwp = true
  def optreturntype : Option[Type] = None
}
