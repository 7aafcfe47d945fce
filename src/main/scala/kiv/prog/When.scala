/*
 * Defines a unary wrapper whose type and return type are its body's. UnaryProg reuses the receiver
 * when the body is the identical object.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

case class When(override val prog : PExpr) extends UnaryProg
{
  def UnaryProg(nprog: PExpr): UnaryProg = if (prog.eq(nprog)) this else When(nprog)
  def UnaryProg_noeqcheck(nprog: PExpr): UnaryProg = When(nprog)
  override def whenp = true  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_when(container, pos, this)
  def typ : Type = prog.typ
  def optreturntype = prog.optreturntype
}
