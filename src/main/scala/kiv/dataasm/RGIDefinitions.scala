package kiv.dataasm

import kiv.expr._
import kiv.parser.Machine
import kiv.signature.DefNewSig
import kiv.spec.{DataASMSpec7, DataASMType}

/**
 * The invariants, guarantee and rely of a Data ASM (and its submachines), selected by a
 * POFormulasOptions: AllFormulas (explicit and established ones), EstablishedFormulas (only the
 * established ones) or StrengthenedFormulas (only the explicit ones).
 */
object RGIDefinitions {

  private def selected[A](option: POFormulasOptions, explicit: List[A], established: List[A]): List[A] = option match {
    case AllFormulas => kiv.util.Primitive.detunion(explicit, established)
    case EstablishedFormulas => established
    case _ => explicit
  }

  /** The named invariants of the machine and, recursively, of its submachines (without duplicates). */
  def namedInvariants(dataasmtype: DataASMType, submachines: List[Machine], option: POFormulasOptions): List[NamedExpr] =
    kiv.util.Primitive.detunion(selected(option, dataasmtype.invariants, dataasmtype.establishedInvariants),
      submachines.flatMap(m => namedInvariants(m.dataasmtype, m.submachines, option))).distinct

  def invariants(dataasmtype: DataASMType, submachines: List[Machine], option: POFormulasOptions): List[Expr] =
    namedInvariants(dataasmtype, submachines, option).map(_.expr).distinct

  /** The conjunction of the invariants (true if there is none). */
  def invariant(dataasmtype: DataASMType, submachines: List[Machine], option: POFormulasOptions): Expr =
    FormulaFct.mk_t_f_conjunction(invariants(dataasmtype, submachines, option))

  private def guarantee_of(dataasmtype: DataASMType, submachines: List[Machine]): Expr =
    FormulaFct.mk_t_f_conjunction(
      (dataasmtype.explicitGuarantee :: dataasmtype.establishedGuarantee :: submachines.map(unquantifiedGuarantee)).filterNot(_.truep))

  /**
   * The guarantee of one step of a thread as a step formula over the state before (x) and after
   * (x') the step, with the thread id free: the explicit and established guarantee of the machine
   * and those of its submachines.
   */
  def unquantifiedGuarantee(machine: Machine): Expr = guarantee_of(machine.dataasmtype, machine.submachines)

  def unquantifiedGuarantee(spec: DataASMSpec7): Expr = guarantee_of(spec.dataasmtype, spec.submachines)

  /** The guarantee of the steps of the thread threadid (the thread id free). */
  def guarantee(spec: DataASMSpec7): Expr = unquantifiedGuarantee(spec)

  /**
   * The rely of the thread threadid: every step of another thread t0 (over x', x'') keeps its
   * guarantee: all t0. t0 ~= threadid -> guarantee[threadid := t0] (primed).
   */
  def rely(spec: DataASMSpec7): Expr = {
    val guar = unquantifiedGuarantee(spec)
    spec.threadid match {
      case None => PredLogicPOs.primeExpr(guar)
      case Some(tid) =>
        val t0 = DefNewSig.newxov(tid.xovsym.name, tid.typ, false, Nil, guar.free ::: spec.localFullState, true)
        val other = PredLogicPOs.primeExpr(guar.subst(List(tid), List(t0), false, false))
        FormulaFct.mk_t_f_all(List(t0), FormulaFct.mk_t_f_imp(Exprfuns.mkneg(Exprfuns.mkeq(t0, tid)), other))
    }
  }
}
