/*
 * Defines the let node over variable declarations and a body. AnyLet returns the receiver when
 * both parts are the identical objects and otherwise builds a new Let; AnyLet_noeqcheck always
 * builds one.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

/*
---------------------
Let Programs
---------------------
*/

case class Let(override val vdl : List[Vdecl], override val prog : PExpr) extends AnyLet {
  def AnyLet(nvdl : List[Vdecl], nprog: PExpr) : AnyLet = 
    if (nvdl.eq(vdl) && nprog.eq(prog)) this 
    else Let(nvdl, nprog)
  def AnyLet_noeqcheck(nvdl : List[Vdecl], nprog: PExpr) : AnyLet = Let(nvdl, nprog)
  override def letp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_let(container, pos, this)
}
