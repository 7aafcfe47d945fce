/*
 * Defines sequential composition of two programs. The result type is the second program's, and
 * Unify.unifyopttype merges the return types of both programs.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.instantiation.Unify
import kiv.signature.GlobalSig

import kiv.util._

/*
---------------------
Comp Programs
---------------------
*/

case class Comp(override val prog1 : PExpr, override val prog2 : PExpr) extends BinaryProg 
{ 
  // Only the first program is restricted to unit type or tyovp. The second may have any type, and
  // that type becomes the node's type.
  if (!convert2526.convert2526) {
  if (prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
    throw Typeerror("First program in a compound must have unit type") 
  }

  def BinaryProg(nprog1: PExpr, nprog2: PExpr) : BinaryProg = if (nprog1.eq(prog1) && nprog2.eq(prog2)) this else Comp(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1: PExpr, nprog2: PExpr) : BinaryProg = Comp(nprog1, nprog2)
  override def compp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_comp(container, pos, this)

  def typ : Type = prog2.typ
  def optreturntype = Unify.unifyopttype(prog1.optreturntype, prog2.optreturntype, this)
}
