/*
 * Defines a starred unary node whose type is unit while the body's return type passes through.
 * UnaryProg rebuilds it and reuses the receiver when the body is identical.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig

case class Pstar(override val prog : PExpr) extends UnaryProg
{
  def UnaryProg(nprog: PExpr): UnaryProg = if (prog.eq(nprog)) this else Pstar(nprog)
  def UnaryProg_noeqcheck(nprog: PExpr): UnaryProg = Pstar(nprog)
  override def pstarp = true 
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_pstar(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype = prog.optreturntype
}
