/*
 * Defines an interleaving of two programs, each with a label expression, plus a fairness flag and
 * a precedence. The constructor requires both programs to be of unit type or tyovp and free of
 * returns, and both labels to be boolean. All six checks are skipped while convert2526.convert2526
 * is set. The node has unit type and no return type.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.signature.GlobalSig
import kiv.util._

case class IntPar(override val lbl1: Expr, override val prog1: PExpr, override val lbl2: Expr, override val prog2: PExpr, override val fair: Boolean, override val precedence: IntParPrecedence)
    extends Prog {
  if (!convert2526.convert2526) {
  if (prog1.optreturntype != None)
    throw Typeerror("First program of an Interleaving cannot have returns")
  }
  if (!convert2526.convert2526) {
  if (prog2.optreturntype != None)
    throw Typeerror("Second program of an Interleaving cannot have returns")
  }
  if (!convert2526.convert2526) {
  if (prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
    throw Typeerror("First program in an Interleaving must have unit type")
  }
  if (!convert2526.convert2526) {
  if (prog2.typ != GlobalSig.unit_type && !prog2.typ.tyovp)
    throw Typeerror("Second program in an Interleaving must have unit type")
  }
  if (!convert2526.convert2526) {
  if (lbl1.typ != GlobalSig.bool_type)
    throw Typeerror("First label of Interleaving must have boolean type")
  }
  if (!convert2526.convert2526) {
  if (lbl2.typ != GlobalSig.bool_type)
    throw Typeerror("Second label of Interleaving must have boolean type")
  }
  override def intparp = true
  /**
   * Matches when the fairness flags are equal and the precedence is the identical object.
   * Comparing by reference works for case objects such as PrecLeft.
   */
  override def intparp(f: Boolean, p : IntParPrecedence) = (f == fair && (p eq precedence))
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_intpar(container, pos, this)
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}
