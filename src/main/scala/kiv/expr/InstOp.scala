package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * An operation used in an expression, at the type it has there (an instance of the type of a
 * polymorphic operation).
 */
@SerialVersionUID(123L)
case class InstOp(instrawop: NumOp, override val typ: Type) extends Expr {
  /** The operation (uninstantiated). */
  override def rawop(): NumOp = instrawop
  override def instopp = true
  override def opp = instrawop.opp
  override def opsym: Symbol = instrawop.opsym
  override def prioint: Int = instrawop.prioint
  override def totalopp = instrawop.totalopp
  override def partialopp = instrawop.partialopp
  override def numintp = instrawop.numintp
  override def numstringp = instrawop.numstringp
  override def numint: BigInt = instrawop.numint
  override def numstring: String = instrawop.numstring
  override def eqopp: Boolean = instrawop == GlobalSig.eq_rop
  override def iteopp: Boolean = instrawop == GlobalSig.ite_rop
  override def modfunopp: Boolean = instrawop.opsym == GlobalSig.modfunsym
  override def numeralp: Boolean = instrawop.numeralp
  /**
   * The instance of the type of the operation: the type variables of the type of rawop and the
   * types they are instantiated with to give typ.
   */
  def inst: (List[TyOv], List[Type]) =
    instrawop.typ.typematch(typ).getOrElse(throw Typeerror(List("InstOp.inst: " + typ.pp_type + " is no instance of " + instrawop.typ.pp_type)))
  /** The right nested application f(t1, f(t2, ... f(tn-1, tn))) of this associative operation; t1 for one term. */
  def mkassocterm(terms: List[Expr]): Expr = terms match {
    case List(t) => t
    case t :: rest if rest.nonEmpty => Ap(this, List(t, mkassocterm(rest)))
    case _ => throw Typeerror(List("mkassocterm called with no terms"))
  }
  /** mkassocterm of the terms in reverse order. */
  def mkrevassocterm(terms: List[Expr]): Expr = mkassocterm(terms.reverse)

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_instop(container, pos, this)
}

object InstOp {
  /** The operation at its declared type. */
  def apply(rawop: NumOp): InstOp = new InstOp(rawop, rawop.typ)
}
