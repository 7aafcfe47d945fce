package kiv.dataasm

import kiv.prog._
import kiv.expr._
import kiv.parser.Machine
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.{CrashSpecification, DataASMOption, DataASMOptions, DataASMType, DerivedTheorem, LockFreedom, ProcRestricted, Theorem}
import kiv.util.{Primitive, Typeerror}

/**
 * Sealed: each subclass here sets exactly one of sequentialp, atomicp and concurrentp to true.
 */
sealed abstract class CategorizedDeclaration(val decl: Opdeclaration0) {
  def sequentialp = false
  def atomicp = false
  def concurrentp = false
  def isGuarded = false
  def isInterface = decl.isInterface
  def isInternal = decl.isInternal
  def isAuxiliary = decl.isAuxiliary
  /**
   * The && short-circuits, so the cast runs only for auxiliary declarations; other decltypes would
   * throw ClassCastException.
   */
  def isAuxiliaryWithInvs = decl.isAuxiliary && decl.decltype.asInstanceOf[AuxiliaryOperation0].withInvariants
  def isInitialization = decl.isInitialization
  def isRecovery = decl.isRecovery
  def proc = decl.declproc
  def prog = decl.declprocdecl.prog
  def fpl = decl.declprocdecl.fpl
  def declares(proc : Proc) = this.proc == proc
  def hasPostContract = (!(decl.post.truep && decl.guar.truep))
  def strengthensGuar = !decl.strengthenedGuar.truep
  def strengthensPost = !decl.strengthenedPost.truep
  def strengthensPostContract = strengthensGuar || strengthensPost
  def establishesAtomicGuards = decl.atomicGuards.nonEmpty
}

case class SequentialDeclaration(_decl : Opdeclaration0) extends CategorizedDeclaration(_decl) {
  override def sequentialp = true
}

/**
 * Only atomic declarations can be guarded; the other kinds keep false.
 */
case class AtomicDeclaration(_decl : Opdeclaration0, override val isGuarded: Boolean) extends CategorizedDeclaration(_decl) {
  override def atomicp = true
}

case class ConcurrentDeclaration(_decl : Opdeclaration0) extends CategorizedDeclaration(_decl) {
  override def concurrentp = true
}

/**
 * Helpers of the declaration proof obligations on step formulas.
 */
object DeclarationPOs {

  /**
   * The pre/post form of a step formula over x, x' (e.g. a guarantee): the unprimed occurrences of
   * the variables vars become old x, the primed occurrences x' become x. Variables bound in e are
   * left alone. For example, x' = x + 1 gives x = old x + 1.
   */
  def toPrePost(e: Expr, vars: List[Xov]): Expr = prepost(e, Nil, vars)

  private def prepost(e: Expr, bound: List[Xov], vars: List[Xov]): Expr = e match {
    case Prime(x) => if (Primitive.contains_eq(bound, x)) e else x
    case x: Xov => if (!Primitive.contains_eq(bound, x) && Primitive.contains_eq(vars, x)) OldXov(x) else e
    case OldXov(_) | Dprime(_) => e
    case b: Binder => b.Binder(b.vl, prepost(b.body, b.vl ::: bound, vars))
    case _ => e.mapparts(prepost(_, bound, vars), identity, identity)
  }

  /** Replaces the old variables old x of e by the variables given by m (others stay). */
  def replaceOld(e: Expr, m: Map[Xov, Xov]): Expr = e match {
    case OldXov(x) => m.getOrElse(x, e)
    case _: Xov | Prime(_) | Dprime(_) => e
    case b: Binder => b.Binder(b.vl, replaceOld(b.body, m))
    case _ => e.mapparts(replaceOld(_, m), identity, identity)
  }

  /** x' = x for all vars (a step that changes none of them). */
  def unchangedStep(vars: List[Xov]): Expr =
    FormulaFct.mk_t_f_conjunction(vars.map(x => Exprfuns.mkeq(Prime(x), x)))

  /** x'' = x' for all vars (an environment step that changes none of them). */
  def unchangedRely(vars: List[Xov]): Expr =
    FormulaFct.mk_t_f_conjunction(vars.map(x => Exprfuns.mkeq(Dprime(x), Prime(x))))

  /** The call of the declared procedure with its formal parameters as arguments. */
  def callOf(cd: CategorizedDeclaration): Prog =
    ProgConstrs.mkcall(cd.proc, ProgConstrs.mkapl(cd.fpl.fvalueparams, cd.fpl.fvarparams, cd.fpl.foutparams))
}

/**
 * The proof obligations of the declarations of a Data ASM (and the axioms of their established
 * parts). The declarations are categorized (see CategorizedDeclaration):
 *  - sequential declarations (all of a sequential ASM; in a concurrent ASM init, recovery and the
 *    procedures reachable only from them) and atomic declarations (body an atomic block, or every
 *    concurrent declaration with the option AtomicDeclarations) get dynamic logic POs over the
 *    call of the procedure with its formal parameters:
 *      "<op>-inv":  inv, pre |- [call] (inv /\ post)   (init: restriction, pre |- ...; recovery
 *                   after a crash: inv(x0), crash(x0, x), restriction, pre |- ...)
 *                   ("<op>-post" when the invariant goal is trivial)
 *      "<op>-guar": inv, pre |- [call] guarantee in pre/post form (old x, x) for the operations
 *                   whose steps are bound by the guarantee (interface, internal, atomic, auxiliary
 *                   with invariants; not init and recovery)
 *      "<op>-deadlockfree": inv, pre, runs predicate |- guard, for guarded atomic declarations
 *                   under deadlock freedom
 *  - concurrent declarations get a rely/guarantee PO:
 *      "rg-<op>":   inv, pre, restriction |- [: vl | rely, guar, inv | call] post
 *                   (a rely/guarantee diamond with the runs predicate under deadlock freedom)
 *    and, for interface operations under lock freedom with progress predicate U (over x, x'):
 *      "lf1-<op>":  the operation terminates when the other threads make no progress:
 *                   inv, pre |- <: vl | rely /\ not U(x', x''), true, inv, true | call> true
 *      "lf2-<op>":  every step of the operation that changes the global state makes progress:
 *                   inv, pre |- [: vl | rely, U \/ x' = x, inv | call] true
 *  - "crash-inv": inv(x0), crash(x0, x) |- inv, when a crash is defined and no recovery.
 * With GuaranteedTermination the operations must terminate: "<op>-inv" (or "<op>-post", or "<op>-term"
 * when its goal is trivial) is a strong diamond and "rg-<op>" a rely/guarantee diamond. The guarantee
 * of "rg-<op>" is the reflexive hull (guarantee or no change of the state, the Guarh predicate)
 * unless SimpleGuarantee is set.
 * The goals contain the strengthened parts only (StrengthenedFormulas, strengthened pre/guar/post
 * of the contracts); the assumptions all formulas. The established parts are axioms
 * "<op>-established" (genDeclAxioms). With RelyGuarInv the invariant, guarantee and rely are
 * written with the predicates of rgiDefinitions (when relevant), which the RGI definitions define.
 * With StrongInvTheorems (sequential ASMs) the derived theorems "<op>-inv-<invname>" state each
 * named invariant on its own; they follow from "<op>-inv".
 */
class DeclarationPOs(threadid: Option[Xov], fullStateNoTid: List[Xov], dataasmtype: DataASMType, submachines: List[Machine],
                     init: ProcRestricted, crash: CrashSpecification, options: List[DataASMOption], varlist: List[Xov],
                     rgiDefinitions: RGIDefinitions, nothingEstablished: Boolean, isReduced: Boolean,
                     rawdecllist: List[Opdeclaration0]) {

  import DeclarationPOs._

  private def thm(name: String, seq: Seq): Theorem = Theorem(name, seq, Nil, "")

  /** the thread id and the state (the arguments of the rely, guarantee and invariant predicates) */
  private val state: List[Xov] = threadid.toList ::: fullStateNoTid

  private val isConcurrent: Boolean = dataasmtype.isConcurrent

  private val termination = dataasmtype.terminationCriterion

  /** total correctness: the operations terminate (strong diamonds, rely/guarantee diamonds) */
  private val total: Boolean = options.contains(DataASMOptions.GuaranteedTermination)

  /**
   * The declarations with their category. The split follows ProofObligations.split_sequential_concurrent;
   * in a reduced ASM guarded atomic blocks also count as sequential starting points.
   */
  lazy val categorizedDeclarations: List[CategorizedDeclaration] = {
    val (seqdecls, _) = ProofObligations.split_sequential_concurrent(rawdecllist, dataasmtype, init, crash.recoveryproc, isReduced)
    def atomicGuard(decl: Opdeclaration0): Option[Expr] = decl.declprocdecl.prog match {
      case Atomic(_, bxp, _) => Some(bxp)
      case _ => None
    }
    rawdecllist.map { decl =>
      if (seqdecls.contains(decl))
        atomicGuard(decl) match {
          case Some(bxp) if isConcurrent => AtomicDeclaration(decl, !bxp.truep)
          case _ => SequentialDeclaration(decl)
        }
      else
        atomicGuard(decl) match {
          case Some(bxp) => AtomicDeclaration(decl, !bxp.truep)
          case None if options.contains(DataASMOptions.AtomicDeclarations) => AtomicDeclaration(decl, false)
          case None => ConcurrentDeclaration(decl)
        }
    }
  }

  /* ---------------- the formulas ---------------- */

  private val relevantPrds = rgiDefinitions.rgiprds.relevantOps(nothingEstablished, isConcurrent)

  /** The predicate application, if the predicates exist and this one is relevant (in the signature). */
  private def prd(prdfma: => Expr): Option[Expr] =
    if (rgiDefinitions.rgiprds.isEmpty) None
    else {
      val f = prdfma
      if (relevantPrds.exists(_.opsym.name == f.fct.opsym.name)) Some(f) else None
    }

  private def invariant(opt: POFormulasOptions): Expr = {
    val fma = rgiDefinitions.invariantFma(opt)
    if (fma.truep) fma
    else prd(rgiDefinitions.rgiprds.invFma(opt, threadid, fullStateNoTid, nothingEstablished)).getOrElse(fma)
  }

  /** The guarantee of a step (x, x'), for a thread id with tid' = tid. */
  private def guarStep(opt: POFormulasOptions): Expr = {
    val fma = rgiDefinitions.guaranteeFma(opt)
    threadid match {
      case Some(tid) if isConcurrent =>
        prd(rgiDefinitions.rgiprds.guarFma(opt, tid, fullStateNoTid, nothingEstablished))
          .getOrElse(Exprfuns.mkcon(Exprfuns.mkeq(Prime(tid), tid), fma))
      case _ => fma
    }
  }

  /** The guarantee in pre/post form (old x, x); true if the guarantee is trivial. */
  private def guarPrePost(opt: POFormulasOptions): Expr = {
    val fma = rgiDefinitions.guaranteeFma(opt)
    if (fma.truep) fma
    else if (!isConcurrent && (opt == AllFormulas || nothingEstablished))
      prd(rgiDefinitions.rgiprds.sguarFma(threadid, fullStateNoTid)).getOrElse(toPrePost(fma, state))
    else toPrePost(guarStep(opt), state)
  }

  private def rely(opt: POFormulasOptions): Expr = threadid match {
    case Some(tid) if isConcurrent =>
      prd(rgiDefinitions.rgiprds.relyFma(opt, tid, fullStateNoTid, nothingEstablished)).getOrElse(rgiDefinitions.relyFormula(opt))
    case _ => rgiDefinitions.relyFormula(opt)
  }

  /**
   * The invariant an operation keeps: auxiliary operations without invariants none, auxiliary
   * operations with named invariants those, all others the invariant of the ASM.
   */
  private def opInvariant(cd: CategorizedDeclaration, opt: POFormulasOptions): Expr =
    if (!cd.isAuxiliary) invariant(opt)
    else if (!cd.isAuxiliaryWithInvs) GlobalSig.true_op
    else {
      val names = cd.decl.decltype.asInstanceOf[AuxiliaryOperation0].invariantNames
      if (names.isEmpty) invariant(opt)
      else FormulaFct.mk_t_f_conjunction((opt match {
        case AllFormulas => Primitive.detunion(dataasmtype.invariantExprs(names), dataasmtype.establishedInvariantExprs(names))
        case EstablishedFormulas => dataasmtype.establishedInvariantExprs(names)
        case _ => dataasmtype.invariantExprs(names)
      }).filterNot(_.truep))
    }

  /** The named invariants (strengthened) an operation keeps, for the derived theorems. */
  private def opNamedInvariants(cd: CategorizedDeclaration): List[NamedExpr] =
    if (cd.isAuxiliary && !cd.isAuxiliaryWithInvs) Nil
    else {
      val names = if (cd.isAuxiliary) cd.decl.decltype.asInstanceOf[AuxiliaryOperation0].invariantNames else Nil
      dataasmtype.invariants.filter(ni => ni.name != "" && !ni.expr.truep && (names.isEmpty || names.contains(ni.name)))
    }

  private def isInit(cd: CategorizedDeclaration): Boolean = cd.proc == init.proc || cd.isInitialization

  private def isRec(cd: CategorizedDeclaration): Boolean =
    cd.isRecovery || crash.recoveryproc.exists(_.proc == cd.proc)

  /** The condition under which the operation is called (init, recovery) or runs (internal). */
  private def restriction(cd: CategorizedDeclaration): List[Expr] = {
    val conds = cd.decl.decltype match {
      case InitializationOperation(cond) => List(cond)
      case RecoveryOperation(cond) => List(cond)
      case InternalOperation1(runsWhen, _) => List(runsWhen)
      case _ => Nil
    }
    (if (cd.proc == init.proc) init.restriction :: conds else conds).filterNot(_.truep).distinct
  }

  /** The steps of these operations are bound by the guarantee. */
  private def guaranteeApplies(cd: CategorizedDeclaration): Boolean =
    !isInit(cd) && !isRec(cd) && (cd.isInterface || cd.isInternal || cd.atomicp || cd.isAuxiliaryWithInvs)

  /**
   * The state before a crash as new static variables x0, with inv(x0) and crash(x0, x) (the crash
   * predicate relates old x, the state before the crash, to x).
   */
  private def crashAssumptions(inv: Expr, forbidden: List[Xov]): List[Expr] = {
    val crashfma = crash.getCrashWithDomain
    val forbs = forbidden ::: varlist ::: state ::: crashfma.free ::: inv.free
    val prestate = state.foldLeft(List[Xov]())((acc, x) =>
      acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, forbs ::: acc, true))
    val inv0 = inv.replace(state, prestate, false)
    List(inv0, replaceOld(crashfma, state.zip(prestate).toMap)).filterNot(_.truep)
  }

  /**
   * A dynamic logic obligation over static variables: the flexible state becomes static (also in
   * the program, see dlProg), and the old values old x of its goal (the guarantee in pre/post form),
   * which no rule knows, become new static variables x0 with x0 = x in the antecedent.
   */
  private def staticSeq(seq0: Seq): Seq = {
    val seq = kiv.dataasm.reductions.MakeStaticSeq.static_seq_specvars(seq0, varlist)
    val olds = seq.oldvars
    val news = olds.foldLeft(List[Xov]())((acc, x) =>
      acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, seq.allvars ::: varlist ::: acc, true))
    val m = olds.zip(news).toMap
    mkseq(news.zip(olds).map(p => Exprfuns.mkeq(p._1, p._2)) ::: seq.ant.map(replaceOld(_, m)), seq.suc.map(replaceOld(_, m)))
  }

  /**
   * The program of a dynamic logic obligation: the call of the operation; over flexible (concurrent)
   * state its body, which staticSeq makes static with the formulas (the called procedure would
   * still change the flexible state), with the calls of the operations of the machine and its
   * submachines inlined (recursive ones once). Value parameters the body assigns become local
   * copies, as in a call.
   */
  private def dlProg(cd: CategorizedDeclaration): Prog =
    if (!state.exists(_.flexiblep)) callOf(cd)
    else {
      val body = new kiv.dataasm.reductions.Inlining(List(cd.decl), Nil, (rawdecllist ++ submachines.flatMap(_.decllist))
        .map(_.declprocdecl), threadid.orNull).inlineCalls.head.declprocdecl.prog   // (the thread id is not used there)
      val vals = cd.fpl.fvalueparams.filter(body.asgvars.contains)
      val copies = vals.foldLeft(List[Xov]())((acc, v) =>
        acc :+ DefNewSig.newxov(v.xovsym.name, v.typ, false, Nil, body.allvars ::: cd.decl.allvars ::: varlist ::: acc, true))
      if (vals.isEmpty) body
      else Let(copies.zip(vals).map(p => Vardecl(p._1, p._2): Vdecl), body.replace_prog(vals, copies, true))
    }

  private def box(prog: Prog, fma: Expr): Expr = ExprConstrs.mkbox(prog, fma, ExceptionSpecification.default_dia)

  /* ---------------- dynamic logic POs (sequential and atomic declarations) ---------------- */

  /**
   * The antecedent, the invariant goal and the guarantee goal of an operation, with the
   * assumptions after assumeOpt and the goals after goalOpt.
   */
  private def dlParts(cd: CategorizedDeclaration, assumeOpt: POFormulasOptions, goalOpt: POFormulasOptions,
                      pre: Expr, post: Expr, opguar: Expr): (List[Expr], Expr, Expr) = {
    val invA = opInvariant(cd, assumeOpt)
    val invG = opInvariant(cd, goalOpt)
    val call = dlProg(cd)
    val invAnts =
      if (isInit(cd)) Nil
      else if (isRec(cd) && crash.crashDefined) crashAssumptions(invA, call.vars ::: pre.free ::: post.free)
      else List(invA)
    val ants = (invAnts ::: pre :: restriction(cd)).filterNot(_.truep)
    val invGoal = FormulaFct.mk_t_f_conjunction(List(invG, post).filterNot(_.truep))
    val guarGoal =
      if (!guaranteeApplies(cd)) GlobalSig.true_op
      else FormulaFct.mk_t_f_conjunction(List(guarPrePost(goalOpt), opGuarPrePost(opguar)).filterNot(_.truep))
    (ants, invGoal, guarGoal)
  }

  /** The guarantee of an operation's contract in pre/post form (kept if already written with old x and no x'). */
  private def opGuarPrePost(opguar: Expr): Expr =
    if (opguar.primedvars.isEmpty && opguar.oldvars.nonEmpty) opguar else toPrePost(opguar, state)

  private def dlPOs(cd: CategorizedDeclaration): (List[Theorem], List[DerivedTheorem]) = {
    val (ants, invGoal, guarGoal) =
      dlParts(cd, AllFormulas, StrengthenedFormulas, cd.decl.pre, cd.decl.strengthenedPost, cd.decl.strengthenedGuar)
    val call = dlProg(cd)
    val invIsTrivial = opInvariant(cd, StrengthenedFormulas).truep
    val invName = cd.decl.declname + (if (invIsTrivial) "-post" else "-inv")
    val invPOs =
      if (total) List(thm(if (invGoal.truep) cd.decl.declname + "-term" else invName,
        staticSeq(mkseq(ants, List(ExprConstrs.mksdia(call, invGoal, ExceptionSpecification.default_dia))))))
      else if (invGoal.truep) Nil
      else List(thm(invName, staticSeq(mkseq(ants, List(box(call, invGoal))))))
    val guarPOs =
      if (guarGoal.truep) Nil
      else List(thm(cd.decl.declname + "-guar", staticSeq(mkseq(ants, List(box(call, guarGoal))))))
    val dfPOs = cd.decl.declprocdecl.prog match {
      case Atomic(_, bxp, _) if cd.isGuarded && termination.deadlockFreep =>
        val runs = termination.runsPred
        List(thm(cd.decl.declname + "-deadlockfree",
          staticSeq(mkseq((ants ::: List(runs)).filterNot(_.truep), List(bxp)))))
      case _ => Nil
    }
    val derived =
      if (!options.contains(DataASMOptions.StrongInvTheorems) || isConcurrent || invPOs.isEmpty || invIsTrivial) Nil
      else {
        val named = opNamedInvariants(cd)
        // with a single invariant and no postcondition the derived theorem would repeat the PO
        if (named.isEmpty || (named.length < 2 && cd.decl.strengthenedPost.truep)) Nil
        else named.map(ni => DerivedTheorem(
          thm(cd.decl.declname + "-inv-" + ni.name, staticSeq(mkseq(ants, List(box(call, ni.expr))))), List(invName)))
      }
    (invPOs ::: guarPOs ::: dfPOs, derived)
  }

  /* ---------------- rely/guarantee POs (concurrent declarations) ---------------- */

  /** The variables of the rely/guarantee formula: the state and the var and out parameters. */
  private def rgLocals(cd: CategorizedDeclaration): List[Xov] =
    Primitive.detdifference_eq(Primitive.detunion_eq(cd.fpl.fvarparams, cd.fpl.foutparams), state)

  /** The rely: the steps of the other threads keep the guarantee and leave the parameters alone. */
  private def rgRely(cd: CategorizedDeclaration, opt: POFormulasOptions): Expr =
    FormulaFct.mk_t_f_conjunction(List(rely(opt), unchangedRely(rgLocals(cd))).filterNot(_.truep))

  private def rgParts(cd: CategorizedDeclaration, assumeOpt: POFormulasOptions, goalOpt: POFormulasOptions,
                      pre: Expr, opguar: Expr): (List[Expr], List[Xov], Expr, Expr, Expr) = {
    val inv = opInvariant(cd, assumeOpt)
    val ants = (inv :: pre :: restriction(cd)).filterNot(_.truep)
    val vl = Primitive.detunion_eq(state, rgLocals(cd))
    val guar0 = FormulaFct.mk_t_f_conjunction(List(guarStep(goalOpt), opguar).filterNot(_.truep))
    // the steps of the operation that change nothing need not be guarantee steps: the reflexive
    // hull of the guarantee (unless SimpleGuarantee)
    val guar =
      if (options.contains(DataASMOptions.SimpleGuarantee) || !isConcurrent || guar0.truep) guar0
      else {
        val guarh = threadid match {
          case Some(tid) if opguar.truep => prd(rgiDefinitions.rgiprds.guarhFma(goalOpt, tid, fullStateNoTid, nothingEstablished))
          case _ => None
        }
        guarh.getOrElse(Exprfuns.mkdis(guar0, unchangedStep(state)))
      }
    (ants, vl, rgRely(cd, assumeOpt), guar, inv)
  }

  private def rgPOs(cd: CategorizedDeclaration): List[Theorem] = {
    val name = cd.decl.declname
    val call = callOf(cd)
    val (ants, vl, relyA, guarS, invA) = rgParts(cd, AllFormulas, StrengthenedFormulas, cd.decl.pre, cd.decl.strengthenedGuar)
    val post = cd.decl.strengthenedPost
    val needed = !opInvariant(cd, StrengthenedFormulas).truep || !rgiDefinitions.guaranteeFma(StrengthenedFormulas).truep ||
      cd.strengthensPostContract || total || termination.deadlockFreep || (termination.lockFreep && cd.isInterface)
    val rg =
      if (!needed) Nil
      else {
        val fma =
          if (total || termination.deadlockFreep)
            ExprConstrs.mkrgdia(vl, relyA, guarS, invA, termination.runsPred, call, post, ExceptionSpecification.default_dia)
          else ExprConstrs.mkrgbox(vl, relyA, guarS, invA, call, post, ExceptionSpecification.default_dia)
        List(thm("rg-" + name, mkseq(ants, List(fma))))
      }
    val lf = termination match {
      case LockFreedom(progress) if cd.isInterface =>
        val noEnvProgress = Exprfuns.mkneg(PredLogicPOs.primeExpr(progress))
        val lf1 = ExprConstrs.mkrgdia(vl, Exprfuns.mkcon(relyA, noEnvProgress), GlobalSig.true_op, invA, GlobalSig.true_op,
          call, GlobalSig.true_op, ExceptionSpecification.default_dia)
        val ownProgress = Exprfuns.mkdis(progress, unchangedStep(fullStateNoTid))
        val lf2 = ExprConstrs.mkrgbox(vl, relyA, ownProgress, invA, call, GlobalSig.true_op, ExceptionSpecification.default_dia)
        List(thm("lf1-" + name, mkseq(ants, List(lf1))), thm("lf2-" + name, mkseq(ants, List(lf2))))
      case _ => Nil
    }
    rg ::: lf
  }

  /* ---------------- results ---------------- */

  /** The declarations that get POs: generated operations are correct by construction. */
  private def poDeclarations: List[CategorizedDeclaration] = categorizedDeclarations.filterNot(_.decl.isGenerated)

  /** The crash keeps the invariant when there is no recovery to re-establish it. */
  private def crashPOs: List[Theorem] =
    if (!crash.crashDefined || crash.recoveryDefined || rawdecllist.exists(_.isRecovery)) Nil
    else {
      val invS = invariant(StrengthenedFormulas)
      if (invS.truep) Nil
      else List(thm("crash-inv", staticSeq(mkseq(crashAssumptions(invariant(AllFormulas), Nil), List(invS)))))
    }

  /**
   * The proof obligations of the declarations (in declaration order, then "crash-inv") and the
   * theorems derived from them.
   */
  def genProofObligations: (List[Theorem], List[DerivedTheorem]) = {
    val results = poDeclarations.map { cd =>
      if (cd.concurrentp) (rgPOs(cd), Nil) else dlPOs(cd)
    }
    (results.flatMap(_._1) ::: crashPOs, results.flatMap(_._2))
  }

  /**
   * The axioms "<op>-established": each operation keeps the established invariant, guarantee and
   * contract (proved for the ASM this one strengthens). None if nothing is established.
   */
  def genDeclAxioms: List[Theorem] =
    poDeclarations.flatMap { cd =>
      val decl = cd.decl
      val name = decl.declname + "-established"
      if (cd.concurrentp) {
        val (ants, vl, relyE, guarE, invE) = rgParts(cd, EstablishedFormulas, EstablishedFormulas, decl.establishedPre, decl.establishedGuar)
        val trivial = invE.truep && rgiDefinitions.guaranteeFma(EstablishedFormulas).truep && decl.establishedGuar.truep &&
          decl.establishedPost.truep
        if (trivial) Nil
        else List(thm(name, mkseq(ants, List(ExprConstrs.mkrgbox(vl, relyE, guarE, invE, callOf(cd), decl.establishedPost,
          ExceptionSpecification.default_dia)))))
      } else {
        val (ants, invGoal, guarGoal) =
          dlParts(cd, EstablishedFormulas, EstablishedFormulas, decl.establishedPre, decl.establishedPost, decl.establishedGuar)
        val goal = FormulaFct.mk_t_f_conjunction(List(invGoal, guarGoal).filterNot(_.truep))
        if (goal.truep) Nil
        else List(thm(name, staticSeq(mkseq(ants, List(box(dlProg(cd), goal))))))
      }
    }

  /* ---------------- ownership ---------------- */

  /**
   * Checks the ownership hierarchy and the accesses of the operations to owned state: every
   * ownership guards a state variable of the ASM and has an owner of the owner sort, the
   * ownerships of each guarded state form a tree (a nested ownee lies within the ownee above it),
   * every atomic submachine of the ASM ownership hierarchy is a submachine, and the concurrent
   * operations access guarded state only through its ownees: they never pass a guarded state
   * variable as a whole as var or out argument, nor copy it as a whole to another variable.
   * Throws a Typeerror at the first violation.
   */
  def checkOwnershipHierarchyAccesses: Unit = {
    val ownerships = dataasmtype.exprownershiphierarchy ++ dataasmtype.establishedexprownershiphierarchy
    ownerships.foreach { o =>
      if (!Primitive.contains_eq(fullStateNoTid, o.guardedstate))
        throw Typeerror(Prettyprint.xformat("The ownership of ~A guards ~A, which is not a state variable of the ASM.",
          o.ownee, o.guardedstate))
      dataasmtype.owner.foreach { ownersort =>
        if (o.owner.typ != ownersort.owner)
          throw Typeerror(Prettyprint.xformat("The owner ~A of ~A is not of the owner sort ~A.", o.owner, o.ownee, ownersort.owner))
      }
    }
    dataasmtype.asmownershiphierarchy.foreach { a =>
      if (!submachines.exists(_.name == a.ownee))
        throw Typeerror(Prettyprint.xformat("The ASM ~A in the ownership hierarchy is not a submachine.", a.ownee))
    }
    if (ownerships.nonEmpty) {
      // throws a Typeerror when an ownee does not lie within the ownee of its guarded state
      val trees = OwnershipTree.createOwnershipTrees(ownerships)
      val guarded = trees.map(_.guardedstate)
      def isGuarded(e: Expr): Boolean = e match {
        case x: Xov => Primitive.contains_eq(guarded, x)
        case _ => false
      }
      categorizedDeclarations.filter(_.concurrentp).foreach { cd =>
        cd.prog.subprograms.foreach {
          case Call(proc, apl) =>
            (apl.avarparams ++ apl.aoutparams).find(isGuarded).foreach { x =>
              throw Typeerror(Prettyprint.xformat("Operation ~A passes the guarded state ~A as a whole to ~A; " +
                "owned state may only be accessed through the ownership hierarchy.", cd.decl.declname, x, proc.procsym))
            }
          case Parasg1(asgs) =>
            asgs.foreach {
              case Asg(x, t) if isGuarded(t) && t != x =>
                throw Typeerror(Prettyprint.xformat("Operation ~A copies the guarded state ~A as a whole to ~A; " +
                  "owned state may only be accessed through the ownership hierarchy.", cd.decl.declname, t, x))
              case _ =>
            }
          case _ =>
        }
      }
    }
  }
}
