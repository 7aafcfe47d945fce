/*
 * Builds a counter-bounded procedure call, rejecting at construction a counter whose type isn't
 * nat; its type is the procedure's result type.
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
bounded procedure calls
---------------------
*/

/**
 * A call whose recursion depth is bounded by the counter cxp.
 */
case class Bcall(override val proc : Proc, override val apl : Apl, override val cxp : Expr) extends Prog {
  // The nat check is skipped while convert2526.convert2526 holds, so then a Bcall with any counter
  // type is built without Typeerror.
  if (!convert2526.convert2526)
    if (cxp.typ != GlobalSig.nat_type)
      throw Typeerror("Counter of a bounded call must have type nat")
  override def bcallp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_bcall(container, pos, this)
  def typ : Type = proc.resulttype
  def optreturntype : Option[Type] = None
}
