/*
 * Defines three parallel composition nodes, Rpar, Spar and Apar, over a base that links them into
 * BinaryProg rebuilding. The base constructor forbids returns on either side and fixes the type to
 * unit with no return type. Each subclass also requires both sides to be of unit type or to
 * satisfy tyovp. All checks are skipped while convert2526.convert2526 is set.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.fileio.convert2526
import kiv.signature.GlobalSig

import kiv.util._

abstract class AnyPar extends BinaryProg {
  def AnyPar(nprog1: PExpr, nprog2: PExpr): AnyPar
  def AnyPar_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPar
  /**
   * BinaryProg rebuilding is routed to AnyPar, so generic binary-program traversals keep the
   * concrete parallel kind.
   */
  def BinaryProg(nprog1: PExpr, nprog2: PExpr): BinaryProg = AnyPar(nprog1, nprog2)
  def BinaryProg_noeqcheck(nprog1: PExpr, nprog2: PExpr): BinaryProg = AnyPar_noeqcheck(nprog1, nprog2)
  // This check runs in the base constructor, before the subclass checks, so a side with a return
  // type is rejected first.
  if (!convert2526.convert2526)
    if (prog1.optreturntype != None)
      throw Typeerror("First program of a parallel composition cannot have returns")
  if (!convert2526.convert2526)
    if (prog2.optreturntype != None)
      throw Typeerror("Second program of a parallel composition cannot have returns")
  /**
   * Parallel nodes never yield a value or a return type, whatever their sides hold.
   */
  def typ : Type = GlobalSig.unit_type
  def optreturntype : Option[Type] = None
}

case class Rpar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  /**
   * Returns the receiver when both sides are the identical objects; otherwise builds a new Rpar.
   */
  def AnyPar(nprog1: PExpr, nprog2: PExpr): AnyPar = if (nprog1.eq(prog1) && nprog2.eq(prog2)) this
  else Rpar(nprog1, nprog2)
  def AnyPar_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPar = Rpar(nprog1, nprog2)
  if (!convert2526.convert2526)
    // A side passes when its type is unit or satisfies tyovp; any other type throws Typeerror.
    if (prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
      throw Typeerror("First program in a RPar must have unit type")
  if (!convert2526.convert2526)
    if (prog2.typ != GlobalSig.unit_type && !prog2.typ.tyovp)
      throw Typeerror("Second program in a RPar must have unit type")
  override def rparp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_rpar(container, pos, this)
}

case class Spar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  def AnyPar(nprog1: PExpr, nprog2: PExpr): AnyPar = if (nprog1.eq(prog1) && nprog2.eq(prog2)) this
  else Spar(nprog1, nprog2)
  def AnyPar_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPar = Spar(nprog1, nprog2)
  if (!convert2526.convert2526)
    if (prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
      throw Typeerror("First program in a SPar must have unit type")
  if (!convert2526.convert2526)
    if (prog2.typ != GlobalSig.unit_type && !prog2.typ.tyovp)
      throw Typeerror("Second program in a SPar must have unit type")
  override def sparp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_spar(container, pos, this)
}

case class Apar(override val prog1: PExpr, override val prog2: PExpr) extends AnyPar {
  def AnyPar(nprog1: PExpr, nprog2: PExpr): AnyPar = if (nprog1.eq(prog1) && nprog2.eq(prog2)) this
  else Apar(nprog1, nprog2)
  def AnyPar_noeqcheck(nprog1: PExpr, nprog2: PExpr): AnyPar = Apar(nprog1, nprog2)
  if (!convert2526.convert2526)
    if (prog1.typ != GlobalSig.unit_type && !prog1.typ.tyovp)
      throw Typeerror("First program in a APar must have unit type")
  if (!convert2526.convert2526)
    if (prog2.typ != GlobalSig.unit_type && !prog2.typ.tyovp)
      throw Typeerror("Second program in a APar must have unit type")
  override def aparp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =  pe.prep_apar(container, pos, this)
}

object AnyPar {
  /**
   * Extractor that matches all three kinds and yields both sides.
   */
  def unapply(p: AnyPar): Option[(PExpr, PExpr)] = Some((p.prog1, p.prog2))
}
