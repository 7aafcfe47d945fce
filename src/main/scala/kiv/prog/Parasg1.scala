/*
 * Defines a parallel assignment node over a list of Assign entries; the node has unit type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.instantiation.Unify
import kiv.signature.GlobalSig

/* parallel assignment:
 x1,...,xn:=e1,...,en */

case class Parasg1(override val assignlist1 : List[Assign]) extends Prog {
  override def parasgp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_parasg1(container, pos, this)

  def typ : Type = GlobalSig.unit_type
  /**
   * Only entries with asgp contribute their term's return type; the others contribute None.
   * Unify.unifyopttypes merges the whole list.
   */
  def optreturntype = Unify.unifyopttypes(assignlist1.map(a => if (a.asgp) a.term.optreturntype else None), this)
}
