/*
 * Defines the while and while* nodes over a shared base. Each constructor requires a boolean test
 * and a body of exactly unit type, with no tyovp exemption, unless convert2526.convert2526 is set.
 * AnyWhile rebuilds a node of the same kind and reuses the receiver when the test and body are the
 * identical objects.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.signature.GlobalSig

import kiv.util._

/************************/
/* while programs       */
/************************/

case class While(override val bxp : PExpr, override val prog : PExpr) extends AnyWhile
{
  if (!convert2526.convert2526) {
  if (bxp.typ != GlobalSig.bool_type)
    throw Typeerror("Test of a While must have boolean type")
  }
  if (!convert2526.convert2526) {
  if (prog.typ != GlobalSig.unit_type)
    throw Typeerror("Program in a While must have unit type")
  }

  /**
   * Reference equality lets traversals that change nothing keep the original node instead of
   * allocating a copy.
   */
  def AnyWhile(nbxp : PExpr, nprog: PExpr) : AnyWhile = if (nbxp.eq(bxp) && nprog.eq(prog)) this else While(nbxp, nprog)
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog: PExpr) : AnyWhile = While(nbxp, nprog)

  override def whilep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_while(container, pos, this)
}

//While* statement.
case class Itlwhile(override val bxp : PExpr, override val prog : PExpr) extends AnyWhile
{
  if (!convert2526.convert2526) {
  if (bxp.typ != GlobalSig.bool_type)
    throw Typeerror("Test of a While* must have boolean type")
  }
  if (!convert2526.convert2526) {
  if (prog.typ != GlobalSig.unit_type)
    throw Typeerror("Program in a While* must have unit type")
  }

  /**
   * Follows the same reuse rule as While but keeps the starred kind.
   */
  def AnyWhile(nbxp : PExpr, nprog: PExpr) : AnyWhile = if (nbxp.eq(bxp) && nprog.eq(prog)) this else Itlwhile(nbxp, nprog)
  def AnyWhile_noeqcheck(nbxp : PExpr, nprog: PExpr) : AnyWhile = Itlwhile(nbxp, nprog)
  override def itlwhilep = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_itlwhile(container, pos, this)
}
