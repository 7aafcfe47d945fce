/*
 * Defines Itlpor, an AnyPor node. AnyPor reuses the receiver when both children are the identical
 * objects, while AnyPor_noeqcheck always allocates a new node.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._

case class Itlpor(override val prog1 : PExpr, override val prog2 : PExpr) extends AnyPor { 
  def AnyPor(nprog1: PExpr, nprog2: PExpr): AnyPor = if (nprog1.eq(prog1) && nprog2.eq(prog2)) this 
  else Itlpor(nprog1, nprog2)
  def AnyPor_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPor = Itlpor(nprog1, nprog2)
  
  override def itlporp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_itlpor(container, pos, this)
}
