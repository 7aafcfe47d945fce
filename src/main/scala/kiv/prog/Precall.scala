/*
 * Defines a call node for a procedure symbol with an argument list and mixes in PatProg. It has
 * unit type and never has a return type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.mvmatch.PatProg
import kiv.signature.GlobalSig

/***************************************/
/* Prepostcondition Semantics Programs */
/***************************************/

/* prepostcondition program call */
case class Precall(procsym : Symbol, override val apl : Apl) extends Prog with PatProg {
  override def precallp = true  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_precall(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
