/*
 * Builds a Machine view of a DataASM specification and derives its state lists, procedure lists,
 * invariants and submachine sets from it. The companion object unwraps reduced, renamed,
 * refinement and reduction specs until it reaches a DataASMSpec7, then copies that spec's fields
 * into the case class. State queries join a machine's own variables with those of its used
 * submachines, recursing through each submachine and merging with detunion_eq. The init and
 * recovery procedures are computed once at construction, so decllist must hold an initialization
 * operation or construction throws.
 */
package kiv.parser

import kiv.spec._
import kiv.dataasm.{RGIDefinitions, AllFormulas}
import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.prog.{Proc, Opdeclaration0}
import kiv.prog.{InitializationOperation, RecoveryOperation}
import kiv.util.{Typeerror,Primitive}
import kiv.util.ScalaExtensions._
import Primitive._

/**
 * Machine is a view on a DataASM specification.
 * It highlights the relevant parts for all other components.
 * Therefore only DataASM specification should be converted to
 * a machine.
 *
 * All variable lists (locals, globals etc.) are
 * as they appear in the spec. That implies for example,
 * that there can be doubles between globals and locals.
 * This is why, some functions perform a detunion.
 */
case class Machine(val name : Symbol, val decllist: List[Opdeclaration0],
                   val threadid : Option[Xov], val crash : CrashSpecification,
                   val dataasmtype : DataASMType,
                   val state : List[Xov], val localstate : List[Xov], val ghoststate : List[Xov],
                   val options : List[DataASMOption],
                   val availablesubmachines : List[Machine],
                   val usedsubmachines : List[Symbol])
        extends ApplyMappingMachine with ApplyMorphismMachine {
  /**
   * Merges the own invariants with the established ones, then adds each used submachine's
   * theorems, which recurse the same way down the used-submachine tree.
   */
  def invariantTheorems: List[NamedExpr] = detunion(detunion(dataasmtype.invariants, dataasmtype.establishedInvariants),
    submachines.flatMap{(x:Machine)=>x.invariantTheorems})

  /**
   * These three delegate to RGIDefinitions and pass only the used submachines, not every available
   * one.
   */
  def invariants = RGIDefinitions.invariants(dataasmtype, submachines, AllFormulas)
  def namedInvariants = RGIDefinitions.namedInvariants(dataasmtype, submachines, AllFormulas)
  def unquantifiedGuarantee = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  /**
   * Both vals are evaluated when the object is built, after the constructor fields they read are
   * already set.
   */
  val initproc = getInitProc
  val recproc = getRecoveryProc

  /* the following methods provide information about the state */
  def localState : List[Xov] = state
  /**
   * Each used submachine adds its own state merged with its own submachines' global state, so the
   * recursion reaches every transitively used submachine.
   */
  def globalSubState : List[Xov] = submachines.flatMap{ subm =>
    detunion_eq(subm.localState, subm.globalSubState)}
  def localGhostState : List[Xov] = ghoststate
  def globalSubGhostState : List[Xov] = submachines.flatMap{ subm =>
    detunion_eq(subm.localGhostState, subm.globalSubGhostState)}
  def localFullState : List[Xov] = detunion_eq(state, ghoststate)
  def globalSubFullState : List[Xov] = submachines.flatMap{ subm =>
    detunion_eq(subm.localFullState, subm.globalSubFullState)}
  /**
   * threadid.toSet is empty for None, so nothing is removed; for Some(t) only t is filtered out.
   */
  def localFullStateWithoutTid : List[Xov] = localFullState.filterNot(threadid.toSet)
  def globalSubFullStateWithoutTid : List[Xov] = submachines.flatMap{ subm =>
    detunion_eq(subm.localFullStateWithoutTid, subm.globalSubFullStateWithoutTid)
  }

  def globalState = detunion_eq(localState, globalSubState)
  def globalGhostState = detunion_eq(localGhostState, globalSubGhostState)
  def globalFullState = detunion_eq(localFullState, globalSubFullState)
  def globalFullStateWithoutTid = detunion_eq(localFullStateWithoutTid, globalSubFullStateWithoutTid)

  /* the invariant is not directly a member of the class, since it can be obtained from the dataasmtype */
  def invariant : Expr = RGIDefinitions.invariant(dataasmtype, submachines, AllFormulas)
  /* the following methods provide direct access to parts of the machine */
  def declarationOf(proc:Proc) = decllist.find(_.declprocdecl.proc == proc).get
  /**
   * The init procedure comes first, then the recovery procedure if there is one, then the
   * interface operations in declaration order.
   */
  def interface : List[Proc] = (initproc.proc::recproc.toList.map(_.proc))::: decllist.filterType[Opdeclaration0].filter(_.isInterface).map(_.declprocdecl.proc)
  def internal : List[Proc] = decllist.filterType[Opdeclaration0].filter(_.isInternal).map(_.declprocdecl.proc)
  def procedures : List[Proc] = detunion(interface, internal)

  /* submachines */
  def submachines : List[Machine] = availablesubmachines.filter(p => usedsubmachines.contains(p.name))
  def transitiveSubmachines : List[Machine] = detunion(
    submachines, submachines.flatMap {(x:Machine) => x.transitiveSubmachines})

  /**
   * The first initialization declaration is used; without one, ??? throws NotImplementedError
   * during construction.
   */
  private def getInitProc = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val initdecl = opdecls.find( _.decltype.isInstanceOf[InitializationOperation] )
    initdecl match {
      case Some(opdecl) => {
        opdecl.decltype match {
          case initop:InitializationOperation => ProcRestricted(opdecl.declprocdecl.proc, initop.condition) 
          case _ => ???
        }
      }
      case None => ???
    }
  }

  /**
   * Takes the first recovery declaration and returns None when there is none.
   */
  private def getRecoveryProc : Option[ProcRestricted] = {
    val opdecls = decllist.filterType[Opdeclaration0]
    val optrecdecl = opdecls.find( _.decltype.isInstanceOf[RecoveryOperation] )
    optrecdecl match {
      case Some(recdecl) => Some(ProcRestricted(recdecl.declprocdecl.proc, recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
      case _ => None
    }
  }

  /**
   * Each child's recursive list is prepended to r, so later children come first and duplicates
   * stay. For this machine A with children B and C, none of which has children: r becomes [B],
   * then [C,B], and the result is [A,B,C,C,B].
   */
  def getAvailablesubmachinesRecursively : List[Machine] = {
    var r : List[Machine] = List()
    for (s <- availablesubmachines)
      r = s.getAvailablesubmachinesRecursively:::r
    this::(availablesubmachines:::r)
  }
}

object Machine {
  /**
   * Uses the spec's recursively collected available submachines, so nested machines can be found
   * by name.
   */
  def apply(spec : DataASMSpec7) : Machine = Machine(spec.name, spec.decllist, spec.threadid,
    spec.crash, spec.dataasmtype,
    spec.state, spec.localstate, spec.ghoststate,
    spec.options,
    spec.availableSubmachinesRecursively, spec.usedsubmachines)
  /**
   * Each wrapper case recurses in tail position on the spec it wraps; other specs give None.
   */
  @annotation.tailrec
  def spec2machine(s : kiv.spec.Spec) : Option[kiv.parser.Machine] = {
    s match {
      case dataasm:DataASMSpec7 => Some(apply(dataasm))

      case red:ReducedDataASMSpec => spec2machine(red.reduceddataasm)
      case ren:DataASMRenamingSpec => spec2machine(ren.renamedASM)
      case impl:DataASMRefinementSpec6 => spec2machine(impl.exportspec)
      case red:DataASMReductionSpec6 => spec2machine(red.basespec)
      case _ => None
    }
  }
  /**
   * Throws Typeerror with the spec's string form when no DataASMSpec7 is found.
   */
  def spec2machine_safe(s : kiv.spec.Spec) = spec2machine(s).getOrElse {
    throw Typeerror(s+" cannot be converted to machine") }
}
