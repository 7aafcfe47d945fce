/*
 * Builds two kinds of specification on top of a concurrent data ASM: a reduction specification
 * holding mover proof obligations, and a reduced data ASM whose concurrent operations are merged
 * into atomic blocks. For the reduction specification, mkdataasmreductionspec optionally inlines
 * calls and collects the affected statements of the concurrently reachable procedures. It merges
 * duplicate statements with insertAS and addPre, and stores each statement's global read and write
 * sets, using readwrite for calls into submachine interfaces. It then classifies left and right
 * movers and asks move for one commutation sequent per conflicting pair. Because move reads the
 * mutable read and write fields of AffectedStatement, those fields must be filled before any pair
 * is moved. mkreduceddataasmspec turns the reductions into AtomicityInference patterns, rewrites
 * the concurrent operations, restates contracts and relabels before passing everything to
 * ProofObligations.mkdataasmspec.
 */
package kiv.dataasm.reductions

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.prog._
import kiv.dataasm._
import kiv.parser._
import kiv.proof.{TreeConstrs, Seq}
import kiv.spec.{Theorem,DataASMSpec7,DataASMReductionSpec6,LabelAssertions2,ReducedDataASMSpec,Spec,DataASMRenamingSpec,LabelRangedAssertions0}
import kiv.spec.{Contracts, ConcurrentDataASM, Cuts, DataASMReductionOption, DataASMType, Invariants, KeepLabels, LabelReducedDeclarations0, SequentialDataASM}
import kiv.signature.{GlobalSig,DefNewSig,Csignature}
import kiv.util.{Parsererror,Primitive,Typeerror,KIVError,Usererror}
import kiv.printer.{Prettyprint}
import scala.collection.mutable.HashMap

import Callgraph._
import DefNewSig._
import TreeConstrs._
import Utils._
import SpecAssertions._
import MakeStaticSeq._
import kiv.util.ScalaExtensions._

object Reductions {

  /**
   * The triple summarises a submachine procedure for callers: globals its body reads, globals it
   * assigns, and the submachine's whole global state without the thread id, which readwrite uses
   * to filter actual parameters.
   */
  def computeReadWrittenGlobal(decl: Procdecl, submachine: Machine): (List[Xov], List[Xov], List[Xov]) = {
    val submachineGlobalFullStateWithoutTid = submachine.globalFullStateWithoutTid
    val readstate = Primitive.detintersection_eq(decl.prog.progvars, submachineGlobalFullStateWithoutTid)
    val writtenstate = Primitive.detintersection_eq(decl.prog.asgvars, submachineGlobalFullStateWithoutTid)
    (readstate, writtenstate, submachineGlobalFullStateWithoutTid)
  } 
  
  /**
   * For a call of a summarised submachine procedure, the read set is the free variables of
   * non-global actual parameters plus the globals the body reads. The written set is the free
   * variables of non-global var and out parameters plus the globals it assigns. Every other
   * statement uses its own program's variables.
   */
  def readwrite(astm: AffectedStatement, submachineReadWrittenGlobalstate : HashMap[Proc, (List[Xov], List[Xov], List[Xov])]): (List[Xov], List[Xov]) =
    astm match {
      case AffectedStatement(_, _, _, _, Call(proc, apl)) => submachineReadWrittenGlobalstate.get(proc) match {
        // A called procedure with no summary is not an external submachine interface, so the
        // call's own variables are used.
        case None => (astm.prog.progvars, astm.prog.asgvars)
        case Some((readstate, writtenstate, submachineGlobalFullStateWithoutTid)) => {
          val read = Primitive.detunion_eq(
            Primitive.detdifference(apl.allparamsAsExprs, submachineGlobalFullStateWithoutTid).flatMap(_.free).distinct
            , readstate)
          val written = Primitive.detunion_eq(
            Primitive.detdifference(apl.avarparams ++ apl.aoutparams, submachineGlobalFullStateWithoutTid).flatMap(_.free).distinct
            ,writtenstate)
          (read, written)
        }
      }
      case _ => (astm.prog.progvars, astm.prog.asgvars)
    }

  /**
   * Returns the obligation that left followed by right, run by different threads, can be swapped,
   * as (left label, left proc, right label, right proc, sequent). It returns None when no
   * obligation is produced.
   */
  def move(left: AffectedStatement, right: AffectedStatement, dataasm: DataASMSpec7): Option[(Option[String], Proc, Option[String], Proc, Seq)] = {
    // No conflict means no obligation: if left reads {x} and writes {y} while right reads and
    // writes only {z}, both intersections are empty.
    if (left.read.intersect(right.write).isEmpty && right.read.intersect(left.write).isEmpty)
      None
    else if (movesRight(left) || movesLeft(right))
      None
    else if (left.thread.isDefined && right.thread.isDefined && left.thread.get == right.thread.get)
      None
    else {
      // The thread id is defined because mkdataasmreductionspec accepts only concurrent data ASMs.
      val threadId = dataasm.threadid.get
      val lprogvars = left.prog.vars
      val rprogvars = right.prog.vars
      val varsleft = Primitive.detunion_eq(left.pre.vars, lprogvars)
      val varsright = Primitive.detunion_eq(right.pre.vars, rprogvars)
      // Non-global variables shared by both statements (from preconditions or programs) must be
      // renamed in right so the two threads do not share locals.
      val clashvars = Primitive.detdifference_eq(Primitive.detintersection_eq(varsleft, varsright), dataasm.globalFullStateWithoutTid)
      val forbs = threadId :: Primitive.detunion_eq(varsleft, varsright)
      val pats = threadId :: Primitive.detunion_eq(lprogvars, rprogvars)
      // Fresh variables avoid every variable of both statements; the first fresh one is the thread
      // id of right's thread.
      val newthreadId1 :: newvars1 = new_xov_list(threadId :: clashvars, pats, forbs, false)
      val tidsneq = Neg(Eq(threadId, newthreadId1))

      // Right's program and precondition are renamed alike so that they speak about the second
      // thread.
      val newright = right.prog.repl(threadId :: clashvars, newthreadId1 :: newvars1, true)

      val newrightpre = right.pre.repl(threadId :: clashvars, newthreadId1 :: newvars1, true)

      // Variables assigned by either program, without the two thread ids, get fresh copies that
      // run the swapped order.
      val oldtracevars = Primitive.detdifference_eq(Primitive.detunion_eq(left.prog.asgvars, newright.asgvars), List(threadId, newthreadId1))
      val newtracevars = new_xov_list(oldtracevars, oldtracevars, Primitive.detunion_eq(lprogvars, newright.vars), false)
      val traceeqs = FormulaFct.mk_conjunction(FormulaFct.mk_equation(oldtracevars, newtracevars))
      val newtraceleft = newright.repl(oldtracevars, newtracevars, true)
      val newtraceright = left.prog.repl(oldtracevars, newtracevars, true)
      // The diamond says that running renamed right then renamed left on the copies can end with
      // every copy equal to its original, that is, in the state left;right reached.
      val newtrace = Diae(Comp(newtraceleft, newtraceright), traceeqs, ExceptionSpecification.default_dia)

      val newrightbox = Boxe(newright, newtrace, ExceptionSpecification.default_dia)
      // A trivially true precondition is left out instead of becoming an implication.
      val newrightimp = if (newrightpre.truep) newrightbox else Imp(newrightpre, newrightbox)
      val leftbox = Boxe(left.prog, newrightimp, ExceptionSpecification.default_dia)
      val trace_commutation = if (left.pre.truep) leftbox else Imp(left.pre, leftbox)

      // The antecedent holds distinct thread ids, copies equal to the originals at the start, and
      // the ASM invariants; static_seq_specvars then adapts the sequent to the specification
      // variables.
      val seq0 = mkseq(tidsneq :: traceeqs :: dataasm.invariants, List(trace_commutation))
      val seq = static_seq_specvars(seq0, dataasm.specvars)
      Some(left.optlabel, left.proc, right.optlabel, right.proc, seq)
    }
  }

  /**
   * Only an Atomic statement carries a mover type; every other statement counts as no mover.
   */
  def movesLeft(prog: AffectedStatement): Boolean = prog match {
    case AffectedStatement(_, _, _, _, Atomic(movertype, _, _)) => movertype.movesLeft
    case _ => false
  }
  def movesRight(prog: AffectedStatement): Boolean = prog match {
    case AffectedStatement(_, _, _, _, Atomic(movertype, _, _)) => movertype.movesRight
    case _ => false
  }

  /**
   * A statement is a mover if one of its subprograms matches a mover atomic or mover procedure, or
   * if it reads one of the mover read expressions.
   */
  def isAtomicMover(astm: AffectedStatement, movers: List[Atomic], moverProcs: List[Proc], moverReadExprs: List[Expr]): Boolean = {
    // a mover atomic matches if its program is equal and its guard is the same or trivially true
    def matchesSubprog(subprog: Prog, bxpOpt: Option[Expr]): Boolean = subprog match {
      // Calls are matched by procedure only, whatever their arguments.
      case Call(proc, _) => moverProcs.contains(proc)
      case _ => movers.exists(mover =>
        mover.prog.equal_mod_assertions(subprog) && bxpOpt.forall(bxp => mover.simplebxp == bxp || mover.simplebxp == GlobalSig.true_op))
    }
    val progMoverPatternMatches = astm match {
      // Subprograms inside an atomic are checked against that atomic's guard.
      case AffectedStatement(_, _, _, _, Atomic(_, bxp, atomicprog)) => atomicprog.subprograms.exists(subprog => matchesSubprog(subprog, Some(bxp)))
      case _ => astm.prog.subprograms.exists(subprog => matchesSubprog(subprog, None))
    }
    progMoverPatternMatches || moverReadExprs.exists(readExpr => readsExpr(astm.prog, readExpr))
  }

  /**
   * Adds the conjunction conpre to the disjunction pres while dropping disjuncts that are
   * stronger. For conpre [a,b] and pres [a], the head a is weaker, so the result is just a. For
   * conpre [a] and pres [a∧b, c], conpre is weaker than the head, so a∧b is replaced and a ∨ c
   * results.
   */
  def addPre(conpre: List[Expr], pres: List[Expr]): Expr = {
    if (pres.isEmpty) FormulaFct.mk_conjunction(conpre)
    else {
      val hd = pres.head
      val conhd = hd.split_conjunction
      if (Primitive.subsetp(conhd, conpre)) FormulaFct.mk_disjunction(pres)
      else if (Primitive.subsetp(conpre, conhd)) {
        // Later disjuncts that contain all of conpre are implied by it and are removed.
        val prestailremoved = pres.tail.filterNot(apre => Primitive.subsetp(conpre, apre.split_conjunction))
        FormulaFct.mk_disjunction(FormulaFct.mk_conjunction(conpre) :: prestailremoved)
      }
      else Dis(hd, addPre(conpre, pres.tail))
    }
  }

  /**
   * Adds stm to the list, merging it into an entry with the same program (modulo assertions) and
   * the same thread. New statements go to the end, so the list keeps first-occurrence order.
   */
  def insertAS(stm: AffectedStatement, stms: List[AffectedStatement]): List[AffectedStatement] =
    if (stms.isEmpty) List(stm)
    else {
      val hd = stms.head
      if (hd.prog.equal_mod_assertions(stm.prog) && hd.thread == stm.thread) {
        // A true precondition on either side absorbs the other; otherwise the existing conjunction
        // is merged into the new disjuncts.
        val newpre = if (stm.pre.truep) stm.pre
          else if (hd.pre.truep) hd.pre
          else addPre(hd.pre.split_conjunction, stm.pre.split_disjunction)
        // The existing label wins; the new one is used only if the entry has none.
        val newlabel = if(hd.optlabel.isEmpty) stm.optlabel else hd.optlabel
        AffectedStatement(newlabel, hd.proc, newpre, hd.thread, hd.prog) :: stms.tail
      } else
        hd :: insertAS(stm, stms.tail)
    }

  /** Creates a Data ASM reduction specification together with the proof obligations for the declared mover reductions. */
  def mkdataasmreductionspec(specname: String, dataasms: List[Spec], csig: Csignature, inlinecalls: List[Proc], reductions: List[Reduction], options : List[DataASMAtomsOption], labassertions : List[LabelRangedAssertions0]): Spec = {
    // Only the head specification is taken as the data ASM; reduced and renamed specifications
    // contribute the data ASM they hold.
    val dataasm = dataasms.head match {
      case d: DataASMSpec7 => d
      case r: ReducedDataASMSpec => r.reduceddataasm
      case d: DataASMRenamingSpec => d.renamedASM
      case _ => throw new Parsererror("A ASM reduction specification must built upon a (reduced) Data ASM specification" :: Nil)
    }
    val dataasmsubspecs = dataasm.speclist
    // Being concurrent guarantees a thread id for the get below.
    if(!dataasm.dataasmtype.isConcurrent || dataasm.dataasmtype.isFinal)
      throw new Parsererror("A Data ASM reduction specification may only built upon a non-final concurrent Data ASM specification" :: Nil)
    val threadid = dataasm.threadid.get
    // The current signature is set before fresh variables and formulas are built below.
    setcurrentsig(dataasm.specsignature.signature_union(csig.csigtosig))

    val dataasm1 =
      // Each procedure to inline must have a declaration in the subspecifications. Annotations and
      // labels are then re-extracted from the inlined declarations and the combined assertions.
      if(!inlinecalls.isEmpty) {
        val substdecls0 = Reduced.getSubspecDeclarations(List(dataasm))
        val inlinedecls =
          inlinecalls.map(proc =>
            if(!(substdecls0 contains proc))
              throw new Parsererror(Prettyprint.xformat("Could not find declaration for procedure ~A that is to be inlined",proc) :: Nil)
            else substdecls0(proc))
        val inlinening = new Inlining(dataasm.rawdecllist, dataasm.labassertions, inlinedecls, threadid)
        val inlinedrawdecls = inlinening.inlineCalls
        val assertions = dataasm.labassertions ::: inlinening.getInlinedLabassertions
        val (inlineddecls, annotationli, speclabs) = extractAnnotations(dataasm.specname, inlinedrawdecls,
          assertions, annotations_speclist(dataasmsubspecs), labvars_speclist(dataasmsubspecs))
        val inlinedrawdeclsWA = OpdeclsWithAssertions(inlinedrawdecls, assertions)
        dataasm.copy(rawdeclswithassertionslist=List(inlinedrawdeclsWA), decllist=inlineddecls.filterType[Opdeclaration0], annotations=annotationli, speclabels = speclabs)
      } else
        dataasm
    // Declarations are looked up again in the possibly inlined machine.
    val substdecls = Reduced.getSubspecDeclarations(List(dataasm1))

    val procedureReductions: List[ProcedureReduction] = reductions.filterType[ProcedureReduction]
    val reducedprocs = procedureReductions.map(_.proc)

    // Each reduced procedure must be declared and either single-step or part of the atomic
    // submachine interface.
    reducedprocs.foreach(proc => substdecls.get(proc) match {
      case None => throw new Parsererror(Prettyprint.xformat("Could not find declaration for procedure ~A that is to be reduced",proc) :: Nil)
      case Some(decl) if !Utils.isSinglestep(decl.prog) && !dataasm1.atomicSubmachineInterface.contains(decl.proc)
      => throw new Parsererror(Prettyprint.xformat("Implementation for procedure ~A is not atomic but procedure is to be reduced", decl.proc) :: Nil)
      case _ => ()
    })

    val atomicReductions = reductions.filterType[AtomicReduction]
    val readReductions = reductions.filterType[ReadReduction]

    val interfaceandinternal = dataasm1.decllist. filter(decl => decl.isInterface || decl.isInternal)
    val interfaceandinternalprocset = interfaceandinternal.map(_.declprocdecl.proc).toSet
    // Interface and internal procedures start concurrent execution, except the recovery and init
    // procedures; everything reachable from them in the call graph is concurrent too.
    val initialconcurrent = interfaceandinternalprocset diff (dataasm1.crash.recoveryproc.map(_.proc).toSet + dataasm1.initproc.proc)
    val callgraph = Callgraph.apply(dataasm1.decllist)
    val concurrent = callgraph.reachableNodes(initialconcurrent)

    val concurrentdecls = dataasm1.decllist filter (decl => concurrent.contains(decl.declprocdecl.proc))

    val allcalls = concurrentdecls.flatMap(decl => getCalls(decl.declprocdecl.prog))
    val reducedcalls = allcalls.filter(callinfo => reducedprocs contains callinfo.call.proc)
    // Affected variables are free variables of reduced calls' arguments, of reduction atomics and
    // of read expressions; Atoms selects the statements they concern.
    val affectedxovs = (reducedcalls.flatMap(_.call.apl.allparamsAsExprs.flatMap(_.free)) ::: atomicReductions.flatMap(_.atomic.allvars) ::: readReductions.flatMap(_.expr.free)).distinct
    val atoms = new Atoms(dataasm1, threadid, substdecls, dataasm1.annotations, affectedxovs, options)
    val affectedstatements0 = concurrentdecls.flatMap(decl => {
      try {
        atoms.getAffectedStatements(decl)
      } catch {
        // Errors are rethrown with the procedure name so the failing declaration can be found.
        case ke: KIVError => throw new Typeerror(("Failure while determining affected statements for procedure " + decl.declprocdecl.proc + ":") :: ke.errorstringlist map { (_, None) }, ke)
        case e: Exception => throw Usererror("Failure while determining affected statements for procedure " + decl.declprocdecl.proc + ".", e)
      }
    } )
    // Duplicate statements from different places are merged into one with a combined precondition.
    val affectedstatements = affectedstatements0.foldLeft(List[AffectedStatement]())((stms,stm) => insertAS(stm, stms))

    val leftmoverprocs = procedureReductions.filter(_.movertype.movesLeft).map(_.proc)
    val rightmoverprocs = procedureReductions.filter(_.movertype.movesRight).map(_.proc)

    val leftmoveratomics = atomicReductions.filter(_.movertype.movesLeft).map(_.atomic)
    val rightmoveratomics = atomicReductions.filter(_.movertype.movesRight).map(_.atomic)

    val leftmoverreadexprs = readReductions.filter(_.movertype.movesLeft).map(_.expr)
    val rightmoverreadexprs = readReductions.filter(_.movertype.movesRight).map(_.expr)

    // Summaries are keyed by the external interface procedures of all submachines.
    val subinterfacesReadWrittenGlobal : HashMap[Proc, (List[Xov], List[Xov], List[Xov])] = HashMap()
    dataasm1.submachines.foreach(
      submachine =>{
        val opdecls = submachine.decllist.filterType[Opdeclaration0]
        val interfacedecls = opdecls.filter(_.decltype.isExtInterface)
        interfacedecls.map(_.declprocdecl).foreach(
          decl => {
            subinterfacesReadWrittenGlobal += (decl.proc-> computeReadWrittenGlobal(decl, submachine))
          })
      }
    )

    affectedstatements.foreach({ astm =>
      val (read0, write0) = readwrite(astm, subinterfacesReadWrittenGlobal)
      // Read and write sets are restricted to the global state without thread id and stored in
      // each statement; move depends on them.
      astm.read = (Primitive.detintersection_eq(read0, dataasm1.globalFullStateWithoutTid)).toSet
      astm.write =
        (Primitive.detintersection_eq(write0, dataasm1.globalFullStateWithoutTid)).toSet
    })
    // Call statements are classified by the reduced procedure lists alone; other statements go
    // through isAtomicMover.
    val (leftmovers, nonleftmovers) = affectedstatements.partition({
      case AffectedStatement(_, _, _, _, Call(proc, _)) => leftmoverprocs contains proc
      case astm => isAtomicMover(astm, leftmoveratomics, leftmoverprocs, leftmoverreadexprs)
    })
    val rightmovers = affectedstatements.filter({
      case AffectedStatement(_, _, _, _, Call(proc, _)) => rightmoverprocs contains proc
      case astm => isAtomicMover(astm, rightmoveratomics, rightmoverprocs, rightmoverreadexprs)
    })

    // Every affected statement, the mover itself included, is tried before each left mover. Each
    // right mover is tried only before statements that are not left movers.
    val leftmoveseqs = leftmovers.flatMap(leftmover => affectedstatements.flatMap(astm => move(astm, leftmover, dataasm1)))
    val rightmoveseqs = rightmovers.flatMap(rightmover => nonleftmovers.flatMap(astm => move(rightmover, astm, dataasm1)))

    // Names are built from labels, falling back to procedure names. Repeats get a counter, so
    // three pairs a,b give a-b, a-b-1 and a-b-2.
    val namemap = new HashMap[String,Int]()
    val moverPOs = (leftmoveseqs ++ rightmoveseqs).map{case (optlabel1, proc1, optlabel2, proc2, sequent) =>
      var name0 = optlabel1.getOrElse(proc1.procsym.name) + "-" + optlabel2.getOrElse(proc2.procsym.name)
      var ix = namemap.getOrElse(name0, 0)
      namemap(name0) = ix + 1
      val name = if(ix == 0) name0 else name0 + "-" + ix.toString
      Theorem("reduction-" + name, sequent, Nil, "")
    }

    // The data ASM's establish assertions become assumptions of the reduction specification,
    // alongside its existing assume assertions.
    val asmAssumeAnnotations = getAssumeAssertions(dataasm1.annotations)
    val (_, annotations01, speclabels01) = extractAnnotations(specname, Nil,
      labassertions, asmAssumeAnnotations ::: annotations_speclist(dataasmsubspecs), labvars_speclist(dataasmsubspecs))
    DataASMReductionSpec6(specname, dataasms.head, Nil, csig.varcommentlist, dataasm1, inlinecalls, reductions, options, moverPOs, annotations01, labassertions, speclabels01)
  }
  /**
   * The type of a reduced data ASM: the written type strengthens the type of the data ASM it reduces, whose
   * invariants, guarantee, idle predicate, ownership hierarchy and invariant expressions are established there
   * (proved by that machine's obligations). The machine stays concurrent; it is final if the written type says so.
   */
  private def reducedDataASMType(base: DataASMType, written: DataASMType): DataASMType = base match {
    case b: ConcurrentDataASM =>
      // The final flag comes from the written type when it is concurrent, otherwise from the base.
      ConcurrentDataASM(written match { case w: ConcurrentDataASM => w.isFinal case _ => b.isFinal },
        written.invariants, b.establishedInvariants ++ b.invariants,
        written.explicitGuarantee, FormulaFct.mk_t_f_con(b.establishedGuarantee, b.explicitGuarantee),
        written.idle, FormulaFct.mk_t_f_con(b.establishedIdle, b.idle), written.terminationCriterion, written.atomicguards,
        b.owner, written.ownershipfields, written.exprownershiphierarchy,
        b.establishedexprownershiphierarchy ++ b.exprownershiphierarchy, b.asmownershiphierarchy ++ written.asmownershiphierarchy,
        written.invariantexpressions, b.establishedInvariantExpressions ++ b.invariantexpressions)
    // A non-concurrent base gives a sequential type that keeps only invariants and guarantee.
    case b =>
      SequentialDataASM(written.invariants, b.establishedInvariants ++ b.invariants, written.explicitGuarantee,
        FormulaFct.mk_t_f_con(b.establishedGuarantee, b.explicitGuarantee))
  }

  /**
   * Creates a reduced data ASM specification: the data ASM of the reduction specification (with its calls inlined)
   * whose concurrent operations are reduced by the movers of the reduction (its procedure, atomic and read reductions,
   * the invariant expressions and the ownership of the machine: AtomicityInference merges the steps they allow into
   * atomic blocks), their contracts restated (strengthened; unrestated ones are established), labelled anew with the
   * option LabelReducedDeclarations0, the base's assertions of the kinds of KeepLabels kept besides the written
   * ones. Its proof obligations are those of a reduced machine (ProofObligations.mkdataasmspec), over the specifications
   * of the data ASM.
   */
  def mkreduceddataasmspec(specname: String, asmname: Symbol, reductionspec: DataASMReductionSpec6,
                           varcommentlist: List[(Xov, String)], dataasmtype: DataASMType, options: List[DataASMReductionOption],
                           contractRestatements: List[ContractRestatement], labassertions: List[LabelRangedAssertions0]): ReducedDataASMSpec = {
    val base = reductionspec.dataasm
    // A data ASM without a thread id is rejected with a type error.
    val threadid = base.threadid.getOrElse(throw Typeerror("The data ASM " + base.name.name + " of a reduced data ASM is concurrent"))
    val reductions = reductionspec.reductions
    // One pattern is created per declared reduction, followed by patterns from the invariant
    // expressions and from the machine's ownership.
    val patterns: List[AtomicityInference.MoverPattern] =
      reductions.collect {
        case ProcedureReduction(movertype, proc) => AtomicityInference.CallMoverPattern(proc, movertype)
        case AtomicReduction(movertype, atomic) => AtomicityInference.AtomicMoverPattern(atomic, movertype)
        // The read pattern maps each free variable of the expression to itself.
        case ReadReduction(movertype, expr) => AtomicityInference.ReadExpressionMoverPattern(expr, expr.free.map(x => (x, x: Expr)).toMap, movertype)
      } ::: AtomicityInference.invariantMoverPattern(base.threadid,
        base.dataasmtype.invariantexpressions ++ base.dataasmtype.establishedInvariantExpressions) :::
        AtomicityInference.ownershipMoverPattern(base)
    val inference = new AtomicityInference(patterns, threadid, options)
    // The base's own raw declarations are added after the subspecification ones, so they take
    // precedence for equal keys.
    val subdecls = Reduced.getSubspecDeclarations(List(base)) ++ base.rawdecllist.map(d => d.declproc -> d.declprocdecl)
    val calls = Calls(base)
    val concurrentprocs = ProofObligations.find_concurrent_procs(base.rawdecllist, base.dataasmtype, base.initproc, base.crash.recoveryproc)
    // A restatement is found by declaration name. A missing contract starts as the all-true
    // contract before it is strengthened, and an auxiliary restatement of an auxiliary operation
    // also replaces its invariant settings. Unrestated contracts are only incremented.
    def restated(decl: Opdeclaration0): Opdeclaration0 = contractRestatements.find(_.declname == decl.declname) match {
      case Some(r) =>
        val contract = decl.contract.getOrElse(Contract0(GlobalSig.true_op, GlobalSig.true_op, Nil, GlobalSig.true_op, Nil))
          .increment(r.strengthenedPre, r.strengthenedGuar, r.atomicGuards, r.strengthenedPost)
        val decltype = (r, decl.decltype) match {
          case (ar: AuxiliaryContractRestatement0, at: AuxiliaryOperation0) => at.copy(withInvariants = ar.withInvariants, invariantNames = ar.invariantNames)
          case (_, dt) => dt
        }
        decl.copy(decltype = decltype, contract = Some(contract))
      case None => decl.copy(contract = decl.contract.map(_.increment))
    }
    // Relabelling happens only when the LabelReducedDeclarations0 option is given.
    val relabel = options.collectFirst { case l: LabelReducedDeclarations0 => l.options }
    // Each procedure keeps its existing label prefix or gets a fresh one. Fresh prefixes avoid all
    // existing prefixes and those generated earlier in the fold, so no two procedures share one.
    val prefixes = {
      val existing = base.rawdecllist.map(d => (d.declproc.procsym, ProofObligations.get_optlabelprefix(d)))
      existing.foldLeft((Map[Symbol, Option[String]](), existing.flatMap(_._2))) { case ((m, forbidden), (sym, optprefix)) =>
        optprefix match {
          case Some(prefix) => (m + (sym -> Some(prefix)), forbidden)
          case None =>
            val prefix = ProofObligations.define_labelprefix(sym.name, forbidden)
            (m + (sym -> Some(prefix)), prefix :: forbidden)
        }
      }._1
    }
    val reduceddecls = base.rawdecllist.map { decl =>
      val reduced =
        // Non-concurrent operations are not reduced but are still restated below.
        if (!concurrentprocs.contains(decl.declproc)) decl
        else {
          val pd = decl.declprocdecl
          val prog = try {
            // Atomic blocks are inferred per operation, with that operation's local variables
            // added to the ownership patterns.
            inference.withLocalVariableOwnership(decl, base.globalFullStateWithoutTid).inferAtomicBlocks(pd.prog, subdecls, calls)
          } catch {
            case ke: KIVError => throw new Typeerror(("The operation " + decl.declname + " cannot be reduced:") :: ke.errorstringlist map { (_, None) }, ke)
          }
          val labelled = decl.copy(declprocdecl = pd.copy(prog = prog))
          relabel.map(lbloptions => Reduced.labelConcurrentDeclaration(labelled, prefixes, lbloptions)).getOrElse(labelled)
        }
      restated(reduced)
    }
    // A restatement naming no operation of the base is rejected; this check runs only after every
    // operation has been reduced.
    contractRestatements.foreach(r => if (!base.rawdecllist.exists(_.declname == r.declname))
      throw Typeerror("The data ASM " + base.name.name + " has no operation " + r.declname))
    // Only the kinds Invariants, Cuts and Contracts keep anything; any other kind keeps no
    // assertion.
    val keptkinds = options.collect { case KeepLabels(kinds) => kinds }.flatten
    def kept(a: Assertion): Boolean = keptkinds.exists {
      case Invariants => a.anyinvassertp
      case Cuts => a.anycutassertp
      case Contracts => a.anycontractassertp
      case _ => false
    }
    // Kept assertions move to the new specification name, and label groups left empty are dropped.
    val keptassertions = base.labassertions.map(la => la.copy(specname = specname, assertions = la.assertions.filter(kept)))
      .filter(_.assertions.nonEmpty)
    // Only written variables not already in the base signature are appended.
    val writtenvars = varcommentlist.filterNot(vc => base.csignature.varcommentlist.exists(_._1 == vc._1))
    // The reduced machine reuses the base's state, options, init procedure and crash setting, but
    // takes the reduced declarations and the kept plus written assertions.
    val reduced = ProofObligations.mkdataasmspec(specname, asmname, base.speclist, base.usedsubmachines,
      base.csignature.copy(varcommentlist = base.csignature.varcommentlist ++ writtenvars), base.axiomlist, Nil, Nil, Nil, Nil, Nil,
      base.options, base.threadid, base.state, base.localstate, base.ghoststate, base.initproc,
      reducedDataASMType(base.dataasmtype, dataasmtype), base.crash,
      List(OpdeclsWithAssertions(reduceddecls, keptassertions ::: labassertions)), Nil, base.speccomment, None, true)
    ReducedDataASMSpec(specname, reductionspec, varcommentlist, reduced, dataasmtype, options, contractRestatements,
      reduced.annotations, labassertions, reduced.speclabels)
  }

  /**
   * Turns establish assertions into assumptions and keeps assume assertions; all others are
   * dropped, along with labels left without any.
   */
  private def getAssumeAssertions(lasserts: List[LabelAssertions2]): List[LabelAssertions2] = {
    def filterAssumes(assertions: List[Assertion]): List[Assertion] = {
      assertions.flatMap {
        case EstablishAssertion(scope, cutfma) => List(AssumeAssertion(scope, cutfma))
        case ann: AssumeAssertion => List(ann)
        case _ => Nil
      }
    }
    lasserts.flatMap{ case LabelAssertions2(specname, proc, label, assertions) =>
      val assumeAsserts = filterAssumes(assertions)
      if(assumeAsserts.isEmpty) None
      else Some(LabelAssertions2(specname, proc, label, assumeAsserts))
    }
  }
}
