/*
 * Boolean node holding an optional operation, printed through the Prepenv's lastexc handler.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig

case class LastExc(override val optop:Option[Op]) extends Expr {
  override def lastexcp = true
  override def typ = GlobalSig.bool_type
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_lastexc(container, pos, this)
}
