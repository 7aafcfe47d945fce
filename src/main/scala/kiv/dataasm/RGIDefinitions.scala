package kiv.dataasm

import kiv.expr._
import kiv.parser.Machine
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.DefNewSig
import kiv.spec.{DataASMOption, DataASMSpec7, DataASMType, Theorem}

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

  private[dataasm] def guarantee_of(dataasmtype: DataASMType, submachines: List[Machine], option: POFormulasOptions = AllFormulas): Expr =
    FormulaFct.mk_t_f_conjunction((selected(option, List(dataasmtype.explicitGuarantee), List(dataasmtype.establishedGuarantee)) :::
      submachines.map(m => guarantee_of(m.dataasmtype, m.submachines, option))).filterNot(_.truep).distinct)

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
   * The rely of the thread threadid: its thread id stays unchanged and every step of another thread
   * t0 (over x', x'') keeps its guarantee: threadid'' = threadid' and
   * all t0. t0 ~= threadid' -> guarantee[threadid := t0] (primed).
   */
  def rely(spec: DataASMSpec7): Expr = {
    val guar = unquantifiedGuarantee(spec)
    spec.threadid match {
      case None => PredLogicPOs.primeExpr(guar)
      case Some(tid) =>
        val t0 = DefNewSig.newxov(tid.xovsym.name, tid.typ, false, Nil, guar.free ::: spec.localFullState, true)
        val other = PredLogicPOs.primeExpr(guar.subst(List(tid), List(t0), false, false))
        Exprfuns.mkcon(Exprfuns.mkeq(Dprime(tid), Prime(tid)),
          FormulaFct.mk_t_f_all(List(t0), FormulaFct.mk_t_f_imp(Exprfuns.mkneg(Exprfuns.mkeq(t0, Prime(tid))), other)))
    }
  }
}

/**
 * The definitions of the rely, guarantee and invariant predicates (RGIprds) of a Data ASM as
 * axioms "<prd>-def": each predicate applied to its state arguments is equivalent to the formula
 * it stands for, for the plain (explicit), E (established) and A (all) variants.
 * guarh is the reflexive hull of the guarantee (the step or no change of the state).
 */
class RGIDefinitions(val threadid: Option[Xov], val fullStateNoTid: List[Xov], val dataasmtype: DataASMType,
                     val submachines: List[Machine], val varlist: List[Xov], val rgiprds: OptRGIprds,
                     val nothingEstablished: Boolean) {

  private val options: List[POFormulasOptions] = List(StrengthenedFormulas, EstablishedFormulas, AllFormulas)

  def invariantFma(option: POFormulasOptions): Expr = RGIDefinitions.invariant(dataasmtype, submachines, option)

  /** The guarantee of a step over x, x' (thread id free), selected by option (also for the submachines). */
  def guaranteeFma(option: POFormulasOptions): Expr = RGIDefinitions.guarantee_of(dataasmtype, submachines, option)

  /** The rely over x', x'' of the thread threadid': the steps of all other threads keep their guarantee. */
  def relyFormula(option: POFormulasOptions): Expr = {
    val guar = guaranteeFma(option)
    threadid match {
      case None => PredLogicPOs.primeExpr(guar)
      case Some(tid) =>
        val t0 = DefNewSig.newxov(tid.xovsym.name, tid.typ, false, Nil, guar.free ::: varlist ::: fullStateNoTid, true)
        val other = PredLogicPOs.primeExpr(guar.subst(List(tid), List(t0), false, false))
        Exprfuns.mkcon(Exprfuns.mkeq(Dprime(tid), Prime(tid)),
          FormulaFct.mk_t_f_all(List(t0), FormulaFct.mk_t_f_imp(Exprfuns.mkneg(Exprfuns.mkeq(t0, Prime(tid))), other)))
    }
  }

  private def unchanged(vars: List[Xov]): Expr =
    FormulaFct.mk_t_f_conjunction(vars.map(x => Exprfuns.mkeq(Prime(x), x)))

  private def definition(prdfma: Expr, fma: Expr): Theorem =
    Theorem(prdfma.fct.opsym.name + "-def", mkseq(Nil, List(Exprfuns.mkequiv(prdfma, fma))), Nil, "")

  /**
   * The definitions of the relevant predicates (without duplicates when A and E fall back to the
   * plain predicates). isReduced does not change the definitions.
   */
  def genRGIDefs(isReduced: Boolean, dataasmoptions: List[DataASMOption]): List[Theorem] = {
    if (rgiprds.isEmpty) Nil
    else {
      val relevant = rgiprds.relevantOps(nothingEstablished, dataasmtype.isConcurrent)
      val state = fullStateNoTid
      val defs = options.flatMap(option => {
        val inv = List(definition(rgiprds.invFma(option, threadid, state, nothingEstablished), invariantFma(option)))
        val rg = threadid match {
          case Some(tid) if dataasmtype.isConcurrent =>
            val guarprd = rgiprds.guarFma(option, tid, state, nothingEstablished)
            val guar = Exprfuns.mkcon(Exprfuns.mkeq(Prime(tid), tid), guaranteeFma(option))
            List(definition(guarprd, guar),
              definition(rgiprds.guarhFma(option, tid, state, nothingEstablished),
                Exprfuns.mkdis(guarprd, unchanged(tid :: state))),
              definition(rgiprds.relyFma(option, tid, state, nothingEstablished), relyFormula(option)))
          case _ => Nil
        }
        inv ::: rg
      })
      val sguar =
        if (!dataasmtype.isConcurrent && relevant.contains(rgiprds.getSGuar)) {
          // over static variables as the DL obligations that use it: old x (which no rule knows and
          // subst cannot make) becomes a new static x0, the state its static copy
          val vars = threadid.toList ::: state
          val fma = Exprfuns.mkequiv(rgiprds.sguarFma(threadid, state), DeclarationPOs.toPrePost(guaranteeFma(AllFormulas), vars))
          val olds = vars.foldLeft(List[Xov]())((acc, x) =>
            acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, fma.allvars ::: varlist ::: acc, true))
          List(Theorem(rgiprds.getSGuar.opsym.name + "-def", kiv.dataasm.reductions.MakeStaticSeq.static_seq_specvars(
            mkseq(Nil, List(DeclarationPOs.replaceOld(fma, vars.zip(olds).toMap))), varlist), Nil, ""))
        } else Nil
      (defs ::: sguar).filter(thm => relevant.exists(op => thm.theoremname == op.opsym.name + "-def"))
        .groupBy(_.theoremname).values.map(_.head).toList.sortBy(_.theoremname)
    }
  }
}
