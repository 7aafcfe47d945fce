/*
 * Defines a forall node over a variable list, a test and a body, with an optional boolean
 * optrgfair. The constructor rejects a non-boolean test and a body with returns unless
 * convert2526.convert2526 is set.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.util._
import kiv.fileio.convert2526

/*
---------------------
forall Programs
---------------------
*/

case class Forall(override val forallvl : List[Xov], override val simplebxp : Expr, override val prog : PExpr, optrgfair : Option[Boolean])
    extends Prog {
  if (!convert2526.convert2526) {
    if (simplebxp.typ != GlobalSig.bool_type)
      throw Typeerror("Test of a Forall must have boolean type")
  }
  if (!convert2526.convert2526) {
    if (prog.optreturntype != None)
      throw Typeerror("Body of a Forall cannot contain returns")
  }
  override def ilvforallp = !optrgfair.isEmpty
  /**
   * Matches only when the options agree, either None with None or equal booleans. For example,
   * Some(true) against None gives false.
   */
  override def forallp(rgf : Option[Boolean]) = 
    (rgf, optrgfair) match {
       case (None, None) => true 
       case (Some(rgf1), Some(rgf2)) => rgf1 == rgf2
       case _ => false
  }
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_forall(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None  
}
