package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/*
---------------------
procedure calls
---------------------
*/

case class Call(override val proc : Proc, override val apl : Apl) extends Prog {
  override def callp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_call(container, pos, this)
  /**
   * A call has the result type of its procedure and never returns from the caller.
   */
  def typ : Type = proc.resulttype
  def optreturntype : Option[Type] = None
}
