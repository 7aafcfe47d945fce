/*
 * Defines the starred let over declarations and a body. AnyLet rebuilds it and returns the
 * receiver when both parts are the identical objects.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

case class Itllet(override val vdl: List[Vdecl], override val prog: PExpr) extends AnyLet {
  def AnyLet(nvdl: List[Vdecl], nprog: PExpr): AnyLet = if (nvdl.eq(vdl) && nprog.eq(prog)) this
  else Itllet(nvdl, nprog)
  def AnyLet_noeqcheck(nvdl: List[Vdecl], nprog: PExpr): AnyLet = Itllet(nvdl, nprog)
  override def itlletp = true
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_itllet(container, pos, this)
}
