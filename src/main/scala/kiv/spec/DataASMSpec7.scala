/*
 * Holds a data ASM specification: its signature, theorem lists, state, local and ghost variables,
 * and operation declarations, and derives views from them. Building an instance runs getInitProc
 * and getRecoveryProc on decllist, so a spec with no initialization operation cannot be built.
 * Procedure groups come from filtering the Opdeclaration0 entries of decllist by their declaration
 * kind. State views join this machine's variables with those of its submachines recursively
 * through detunion_eq. Invariants, rely and guarantee are computed by RGIDefinitions from
 * dataasmtype and the submachines.
 */
package kiv.spec

import kiv.dataasm._
import kiv.signature.{Csignature, Signature}
import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.proof.Seq
import kiv.prog._
import kiv.util.Primitive._
import kiv.parser._
import kiv.lemmabase.LemmaVariant
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

import kiv.util.ScalaExtensions._

import kiv.util.GlobalOptions

case class DataASMSpec7(override val specname: String,
                        name : Symbol,
                        override val speclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine],
                        usedsubmachines: List[Symbol],
                        override val csignature: Csignature,
                        override val axiomlist : List[Theorem], override val theoremlist : List[Theorem],
                        options : List[DataASMOption],
                        threadid : Option[Xov],
                        override val state : List[Xov],
                        localstate : List[Xov],
                        ghoststate : List[Xov],
                        dataasmtype : DataASMType,
                        crash: CrashSpecification,
                        rawdeclswithassertionslist: List[OpdeclsWithAssertions],
                        override val decllist: List[Opdeclaration0],
                        override val annotations: List[LabelAssertions2],
                        override val speccomment : String,
                        override val obligations: List[Theorem],
                        override val freeaxiomlist: List[Theorem],
                        override val genaxiomlist: List[Theorem],
                        override val gentheoremlist: List[Theorem],
                        override val lemmavariantlist: List[LemmaVariant],
                        override val contracttheoremlist: List[ContractTheorem],
                        override val derivedtheoremlist: List[DerivedTheorem],
                        override val specparamsignature: Signature,
                        override val specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature,
                        override val specgens: List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val speclabels: List[LabelVars1]) extends Spec with Renaming.RenamingASM {

  /**
   * rawdeclswithassertionslist pairs raw declarations with their ranged label assertions, and this
   * and labassertions flatten each half of it in list order.
   */
  override def rawdecllist: List[Opdeclaration0] = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)

  override def labassertions: List[LabelRangedAssertions0] = rawdeclswithassertionslist.flatMap(_.labassertions)

  // renames the spec and the spec name stored in all assertions
  override def setSpecname(name: String): Spec =
    // Inside copy, specname still names the current spec, so the assertions are rewritten from the
    // old name to the new one.
    copy(specname = name,
         annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name),
         rawdeclswithassertionslist = rawdeclswithassertionslist.map(declsWA =>
           declsWA.copy(labassertions = SpecAssertions.rename_spec_labelrangedassertions(declsWA.labassertions, specname, name))))

  override def dataasmspecp = true

  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj =
    pe.prep_dataasmspec(container, pos, this)

  def isSequential: Boolean = !dataasmtype.isConcurrent

  def isConcurrent: Boolean = dataasmtype.isConcurrent

  /**
   * Recursive through each submachine's own invariantTheorems, so nested machines contribute too;
   * entries are concatenated and no duplicates are removed.
   */
  def invariantTheorems = dataasmtype.invariants ++ dataasmtype.establishedInvariants ++ submachines.flatMap(_.invariantTheorems)

  def namedInvariants: List[NamedExpr] = RGIDefinitions.namedInvariants(dataasmtype, submachines, AllFormulas)

  def invariants: List[Expr] = RGIDefinitions.invariants(dataasmtype, submachines, AllFormulas)

  def invariant: Expr = RGIDefinitions.invariant(dataasmtype, submachines, AllFormulas)

  /**
   * A sequential machine has no environment steps to constrain, so its rely is the literal true,
   * while guarantee is computed in both cases.
   */
  def rely: Expr = if (isConcurrent) RGIDefinitions.rely(this) else GlobalSig.true_op

  def guarantee: Expr = RGIDefinitions.guarantee(this)

  /**
   * The raw unquantified guarantee is turned into a pre/post formula before it is returned.
   */
  def unquantifiedGuarantee: Expr = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  override def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem],
                       baseContractNameLocOpt: Option[Location]): Theorem = {

    // Candidates come from every theorem list except lemmavariantlist and contracttheoremlist, and
    // derived theorems are unwrapped to their Theorem.
    val potentialContracts =
      axiomlist ++ theoremlist ++ obligations ++ derivedtheoremlist.map(_.theorem) ++ freeaxiomlist ++ genaxiomlist ++ gentheoremlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts, extratheorems, speclist, baseContractNameLocOpt)
  }

  /**
   * Takes the first operation declared as InitializationOperation and pairs its procedure with
   * that operation's condition; if there is none, ??? throws NotImplementedError.
   */
  private def getInitProc : ProcRestricted = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.find(_.decltype.isInstanceOf[InitializationOperation]) match {
      case Some(initdecl) => {
        val initOp: InitializationOperation = initdecl.decltype match {case x: InitializationOperation => x; case _ => ???}
        new ProcRestricted(initdecl.declprocdecl.proc, initOp.condition)
      }
      case None => ???
    }
  }

  /**
   * Evaluated once per instance, including every copy, so a missing init operation fails at
   * construction rather than on first use.
   */
  val initproc : ProcRestricted = getInitProc

  /**
   * Recovery is optional: the first RecoveryOperation declaration gives a procedure with its
   * condition, and no such declaration gives None.
   */
  private def getRecoveryProc : Option[ProcRestricted] =  {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.find(_.decltype.isInstanceOf[RecoveryOperation]) match {
      case Some(recdecl) =>
        Some(new ProcRestricted(recdecl.declprocdecl.proc,  recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
      case None => None
    }
  }

  val recproc : Option[ProcRestricted] = getRecoveryProc

  def internal: List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isInternal).map(_.declprocdecl.proc)
  }

  def auxiliary: List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isAuxiliary).map(_.declprocdecl.proc)
  }

  def interface: List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val interfaces = opdecls.filter(_.isInterface).map(_.declprocdecl.proc)
    // Order is fixed: the init procedure first, then the recovery procedure if present, then the
    // declared interface operations.
    initproc.proc :: recproc.toList.map(_.proc) ::: interfaces
  }

  def generated: List[Proc] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isGenerated).map(_.declprocdecl.proc)
  }

  /**
   * Auxiliary and generated procedures are not included here.
   */
  def procedures = interface ++ internal

  def localState: List[Xov] = state
  /**
   * For state [x] and one submachine with state [y] and no submachines of its own, globalSubState
   * is [y] and the result joins [x] with [y].
   */
  def globalState: List[Xov] = detunion_eq(localState, globalSubState)
  def globalSubState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localState, subm.globalSubState))

  def localGhostState: List[Xov] = ghoststate
  def globalGhostState: List[Xov] = detunion_eq(localGhostState, globalSubGhostState)
  def globalSubGhostState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localGhostState, subm.globalSubGhostState))

  def localFullState: List[Xov] = detunion_eq(state, ghoststate)
  def globalFullState: List[Xov] = detunion_eq(localFullState, globalSubFullState)
  def globalSubFullState: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localFullState, subm.globalSubFullState))

  /**
   * threadid.toSet serves as the filter predicate: Some(t) drops t from the state, and None drops
   * nothing.
   */
  def localFullStateWithoutTid: List[Xov] = localFullState.filterNot(threadid.toSet)
  def globalFullStateWithoutTid: List[Xov] = detunion_eq(localFullStateWithoutTid, globalSubFullStateWithoutTid)
  def globalSubFullStateWithoutTid: List[Xov] = submachines.flatMap(subm => detunion_eq(subm.localFullStateWithoutTid, subm.globalSubFullStateWithoutTid))

  /**
   * With EXTRACT_ASM_MACHINES set, only available machines whose name string matches a used symbol
   * are kept; otherwise all direct submachines are used.
   */
  def submachines: List[Machine] = {
    val usedSubmachines =
      if (GlobalOptions.EXTRACT_ASM_MACHINES)
        availablesubmachines.filter(p => usedsubmachines.map(_.name).contains(p.name.name))
      else
        availablesubmachines_direct

    // Compares against the inherited availablesubmachines before distinct runs, and it only writes
    // a warning to stderr without changing the result.
    if (usedSubmachines.length != availablesubmachines.length)
      System.err.println("Warning: "+ specname + " might need the following submachines: " + availablesubmachines.map(p =>p.name) + "!")

    usedSubmachines.distinct
  }

  /**
   * Joins the direct submachines with every machine reachable through them.
   */
  def availableSubmachinesRecursively: List[Machine] = detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively))

  def submachineInterface: List[Proc] = submachines.flatMap(_.interface)

  /**
   * Only submachines that dataasmtype marks as atomic contribute their interface procedures.
   */
  def atomicSubmachineInterface: List[Proc] = submachines.flatMap((submachine) =>
    if(dataasmtype.isSubmachineAtomic(submachine.name)) submachine.interface else Nil)

  /**
   * Returns the first declaration whose procedure equals proc; .get throws NoSuchElementException
   * if none matches.
   */
  def declarationOf(proc: Proc) : Opdeclaration0 = (decllist.find(_.declprocdecl.proc == proc)).get

  /**
   * Both lists test the interface against the same concurrent-procedure set, built with the
   * recovery procedure from crash and guarded atomic operations treated as sequential: atomic
   * keeps the procedures not in that set, nonatomic keeps the ones in it.
   */
  def atomicInterface : List[Proc] = detdifference_eq(interface, ProofObligations.find_concurrent_procs(decllist, this.dataasmtype, initproc, crash.recoveryproc, guardedAtomicAsSequential = true))
  def nonatomicInterface : List[Proc] = detintersection_eq(interface, ProofObligations.find_concurrent_procs(decllist, this.dataasmtype, initproc, crash.recoveryproc, guardedAtomicAsSequential = true))

  override def aggregatedASMReductions : List[Reduction] = {
    // construct lipton style reduction specifications for each procedure of a submachine that is atomic
    val ownedSubProcs = atomicSubmachineInterface
    // Each such procedure becomes a reduction marked BothMover.
    ownedSubProcs.map((proc: Proc) => new ProcedureReduction(BothMover, proc))
  }

}
