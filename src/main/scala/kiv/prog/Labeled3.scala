/*
 * Defines a labeled node with a proc, an optional action, a substitution list and an optional
 * program. With no program it has unit type and no return type; otherwise it takes the program's
 * types.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.instantiation._
import kiv.signature.GlobalSig

case class Labeled3(label: String, override val proc: Proc, optaction: Option[Expr], substlist: Substlist, override val optProg: Option[PExpr])
    extends Prog {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labeled(container, pos, this)
  override def labeledp = true
  def typ: Type = if (optProg.isEmpty) GlobalSig.unit_type else optProg.get.typ
  def optreturntype = if (optProg.isEmpty) None else optProg.get.optreturntype
}
