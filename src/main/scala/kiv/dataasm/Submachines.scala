/*
 * Collects the DataASM specifications used as submachines of a DataASM, works out for each
 * interface procedure which parameters belong to a submachine's state, and checks that the
 * supermachine and its submachines fit together. Construction records each spec's source location,
 * extracts the submachines through the companion's getSubmachineSpecs, then fills the
 * procedure-mode table. The public check methods are called afterwards; each one stops at the
 * first violation by throwing a Typeerror located at the submachine concerned. State comparisons
 * run the supermachine against every submachine and every pair of submachines against each other.
 * The companion object turns the same three kinds of spec into Machine values.
 */
package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.{Machine, SpecAndLocation, StringAndLocation}
import kiv.printer.Prettyprint._
import kiv.prog.{Anydeclaration, Apl, Fpl, Opdeclaration0, Proc, ProgConstrs}
import kiv.signature.GlobalSig
import kiv.spec._
import kiv.util.{Brancherror, Primitive, Typeerror}
import kiv.util.ScalaExtensions._
import scala.collection.mutable.HashMap

class Submachines(private val asmname: Symbol, private val speclist: List[SpecAndLocation],
                  private val asmstate: List[Xov], private val asmlocalstate: List[Xov],
                  private val asmghoststate: List[Xov], private val asmthreadid: Option[Xov]) {
  /**
   * Filled by extractSubmachines while the constructor runs, so it must stay declared above
   * submachines; submachineError reads it to find where to report an error.
   */
  private val specLocs = HashMap[Spec, StringAndLocation]()

  val submachines: List[DataASMSpec7] = extractSubmachines()
  /**
   * Declarations of all listed specs merged with Primitive.detunionmap, so a declaration shared by
   * several specs is kept once.
   */
  val specdecls: List[Anydeclaration] = Primitive.detunionmap((x: SpecAndLocation) => x.spec.specdecls)(speclist)
  val asmdecls: List[Opdeclaration0] = submachines.flatMap(_.decllist)
  /**
   * Must stay declared above the calculateProcModes call, because Scala initializes fields in
   * order and the call writes into this map.
   */
  private val interfaceProcModes = HashMap[Proc, (Apl, Fpl)]()

  calculateProcModes()

  def checkDisjointnessOfState: Unit = {
    submachines.foreach(checkDisjointnessOfStateSubmachine)

    // Converting to a Set collapses duplicate submachines, and subsets(2) yields each unordered
    // pair once, so three submachines give three comparisons.
    val pairs = submachines.toSet.subsets(2).map(_.toList)
    pairs.foreach(pair =>
      pair match {
	case (List(sub1, sub2)) => checkDisjointnessOfStateBetweenSubmachines(sub1, sub2)
	// subsets(2) only yields two-element sets, so this case only completes the match.
	case _ => throw new Brancherror
      }
    )
  }

  def checkSupermachineOptions(options: List[DataASMOption]): Unit = {
    checkGhostremovalOption(options)
    checkAtomicDeclsOption(options)
  }

  def checkFinal: Unit = {
    submachines.foreach(checkFinalSubmachine)
  }

  def checkSynchronized: Unit = {
    // Only consider submachines where the synchronized predicate is not true
    val realSyncedSubmachines = submachines.filterNot(_.crash.syncedpred == GlobalSig.true_op)
    // A predicate equal to GlobalSig.true_op counts as unsynchronized, so any number of such
    // submachines is allowed next to a single one with another predicate.
    if(realSyncedSubmachines.size > 1) {
      val submachinesStr = realSyncedSubmachines.map(_.name.name).mkString(", ")
      val errMsg = xformat("ASMs may only have one synchronizable submachine, i.e., one where " +
      "the synchronized predicate is not true. However, the submachines " + submachinesStr + " of ASM '~A' " +
      "have a synchronized predicate.", asmname)
      // The error is reported at the first offending submachine, but the message names all of
      // them.
      submachineError(realSyncedSubmachines.head, errMsg)
    }
  }

  def checkThreadIds: Unit = {
    submachines.foreach(checkThreadIdSubmachine)
  }

  def getCombinedStateWithoutTid: List[Xov] = {
    // Starts from the empty list, so with no submachines the result is empty; detunion_eq keeps a
    // variable shared by several submachines only once.
    submachines.foldLeft(List[Xov]())((state, asm) =>
      Primitive.detunion_eq(state, asm.globalFullStateWithoutTid))
  }

  def getCombinedGhostState: List[Xov] = {
    submachines.foldLeft(List[Xov]())((ghoststate, asm) =>
      Primitive.detunion_eq(ghoststate, asm.globalGhostState))
  }

  // Returns an immutable copy, so later changes to the internal map do not show through.
  def getInterfaceProcPls: Map[Proc, (Apl, Fpl)] = {
    // TODO: Is immutability worth the copying?
    interfaceProcModes.toMap
  }

  private def calculateProcModes(): Unit =
    submachines.foreach(calculateProcModesSubmachine)

  private def calculateProcModesSubmachine(submachine: DataASMSpec7): Unit =
    // map is used only for its side effect of filling interfaceProcModes; its result is dropped.
    submachine.interface.map(calculateProcModesSubmachineProc(submachine, _))

  private def calculateProcModesSubmachineProc(submachine: DataASMSpec7, proc: Proc): Unit = {
    val submachineState = submachine.globalFullState
    val decl = submachine.declarationOf(proc)
    val (vals, vars, outs) = (decl.declprocdecl.fpl.fvalueparams, decl.declprocdecl.fpl.fvarparams,
			      decl.declprocdecl.fpl.foutparams)
    // Free variables of the precondition that are not parameters. Example: vals [x, s], vars [t],
    // pre free [g, x], state [s, t, g] gives extraPreVals [g], state part mkapl([s, g], [t], [])
    // and non-state part Fpl([x], [], []).
    val extraPreVals = Primitive.detdifference_eq(decl.pre.free, vals ++ vars ++ outs)
    // Treat pre-state-values like values, same as in the submachine transformation
    val stateApl = ProgConstrs.mkapl(Primitive.detintersection_eq(vals ++ extraPreVals, submachineState),
				     Primitive.detintersection_eq(vars, submachineState),
				     Primitive.detintersection_eq(outs, submachineState))
    val nonstateFpl = Fpl(Primitive.detdifference_eq(vals, submachineState),
			  Primitive.detdifference_eq(vars, submachineState),
			  Primitive.detdifference_eq(outs, submachineState))
    // Keyed by Proc, so a procedure appearing in several interfaces keeps the modes computed last.
    interfaceProcModes += (proc -> (stateApl, nonstateFpl))
  }

  private def checkThreadIdSubmachine(submachine: DataASMSpec7): Unit = {
    (asmthreadid, submachine.threadid) match {
      // A submachine without a thread id passes in every case; only one that needs one is checked.
      case ((None, Some(subthreadid))) =>
	submachineError(submachine, xformat("Submachine '~A' of ASM '~A' requires thread id ~A.",
					    submachine.name, asmname, subthreadid))
      // Both machines have a thread id, but the two variables differ.
      case ((Some(threadid), Some(subthreadid))) if threadid != subthreadid =>
	submachineError(submachine, xformat("Thread id ~A of ASM '~A' and thread id ~A of the " ++
					    "submachine '~A' do not match.",
					    threadid, asmname, subthreadid, submachine.name))
      case _ => ()
    }
  }

  private def checkFinalSubmachine(submachine: DataASMSpec7): Unit = {
    if(!submachine.dataasmtype.isFinal)
      submachineError(submachine, xformat("Submachine '~A' of ASM '~A' is not final.",
					  submachine.name, asmname))
  }

  // Compares the supermachine's own state lists with one submachine's.
  private def checkDisjointnessOfStateSubmachine(submachine: DataASMSpec7): Unit = {
    checkDisjointnessOfStateBetweenMachines(asmname, asmstate, asmlocalstate, asmghoststate, asmthreadid,
      submachine)
  }

  private def checkDisjointnessOfStateBetweenSubmachines(submachine1: DataASMSpec7,
    submachine2: DataASMSpec7): Unit = {
    checkDisjointnessOfStateBetweenMachines(submachine1.name, submachine1.state, submachine1.localstate,
      submachine1.ghoststate, submachine1.threadid, submachine2)
  }

  private def checkDisjointnessOfStateBetweenMachines(thisName: Symbol, thisState: List[Xov],
							thisLocalstate: List[Xov], thisGhoststate: List[Xov],
							thisThreadId: Option[Xov], that: DataASMSpec7): Unit = {
    // State vs state
    checkDisjointnessOfStateParts(that.name, that.state, "state", thisName, thisState, "State", that)

    // State against state above uses the full lists. From here on this machine's thread id is
    // removed from both sides' state and ghost state, so sharing it there raises no error; local
    // state lists keep it.
    val thisStateWithoutTid = thisState.diff(thisThreadId.toList)
    val thatStateWithoutTid = that.state.diff(thisThreadId.toList)
    val thisGhoststateWithoutTid = thisGhoststate.diff(thisThreadId.toList)
    val thatGhoststateWithoutTid = that.ghoststate.diff(thisThreadId.toList)

    // Ghost state vs ghost state
    checkDisjointnessOfStateParts(that.name, thatGhoststateWithoutTid, "ghost state", thisName, thisGhoststateWithoutTid, "Ghost state", that)

    // Ghost state vs state
    checkDisjointnessOfStateParts(that.name, thatGhoststateWithoutTid, "ghost state", thisName, thisStateWithoutTid,"State", that)
    checkDisjointnessOfStateParts(thisName, thisGhoststateWithoutTid, "ghost state", that.name, thatStateWithoutTid, "State", that)

    // Local state vs local state
    checkDisjointnessOfStateParts(that.name, that.localstate, "local state", thisName, thisLocalstate, "Local state", that)

    // Local state vs state
    checkDisjointnessOfStateParts(that.name, that.localstate, "local state", thisName, thisStateWithoutTid, "State", that)
    checkDisjointnessOfStateParts(thisName, thisLocalstate, "local state", that.name, thatStateWithoutTid, "State", that)

    // Local state vs ghost state
    checkDisjointnessOfStateParts(that.name, thatGhoststateWithoutTid, "ghost state", thisName, thisLocalstate, "Local state", that)
    checkDisjointnessOfStateParts(thisName, thisGhoststateWithoutTid, "ghost state", that.name, that.localstate, "Local state", that)
  }

  // Reports the common variables of two state parts, always at that's location, with the "that"
  // names and the "this" names in reversed roles in the message.
  def checkDisjointnessOfStateParts(thisName: Symbol, thisState: List[Xov], thisStatePart: String,
				    thatName: Symbol, thatState: List[Xov], thatStatePart: String,
				    that: DataASMSpec7): Unit = {
    val intersection = Primitive.detintersection_eq(thisState, thatState)
    if(!intersection.isEmpty)
      submachineError(that, xformat(thatStatePart + " variables of ASM '~A' and " + thisStatePart + " variables of " ++
				   "ASM '~A' are not disjoint: ~{~A~^,~}.", thatName, thisName, intersection))
  }

  private def checkGhostremovalOption(options: List[DataASMOption]): Unit = {
    // Only when the supermachine sets GhostFreeDecls must every submachine set it too.
    if(options.contains(DataASMOptions.GhostFreeDecls))
      submachines.foreach(checkGhostremovalOptionSubmachine)
  }

  private def checkGhostremovalOptionSubmachine(submachine: DataASMSpec7): Unit = {
    if(!submachine.options.contains(DataASMOptions.GhostFreeDecls))
      submachineError(submachine, xformat("Option for generation of ghost-free declarations is set in DataASM '~A', " ++
					"but not in submachine '~A'.", asmname, submachine.name))
  }

  private def checkCompletestateOption: Unit = {
    submachines.foreach(checkCompletestateOptionSubmachine)
  }

  private def checkCompletestateOptionSubmachine(submachine: DataASMSpec7): Unit = {
    if(!submachine.options.contains(DataASMOptions.CompleteState))
      submachineError(submachine, xformat("DataASM '~A' uses DataASM '~A' as submachine, but in the submachine " ++
					"the option for adding complete state to procedures is not set.",
					asmname, submachine.name))
  }

  private def checkAtomicDeclsOption(options: List[DataASMOption]): Unit = {
    // Only when the supermachine sets AtomicDeclarations must every submachine set it too.
    if(options.contains(DataASMOptions.AtomicDeclarations))
      submachines.foreach(checkAtomicDeclsOptionSubmachine)
  }

  private def checkAtomicDeclsOptionSubmachine(submachine: DataASMSpec7): Unit = {
    if(!submachine.options.contains(DataASMOptions.AtomicDeclarations))
      submachineError(submachine, xformat("Atomic DataASM '~A' uses DataASM '~A' as submachine, but in " ++
					"the submachine the option for atomic procedures declarations is not set.",
					asmname, submachine.name))
  }

  private def extractSubmachines(): List[DataASMSpec7] = {
    val specs = speclist.map({
      case SpecAndLocation(spec, strloc) =>
	// Runs as a side effect inside map, so every spec's location is stored before
	// getSubmachineSpecs filters the list.
	specLocs += (spec -> strloc)
      spec
    })
    Submachines.getSubmachineSpecs(specs)
  }

  private def submachineError(submachine: DataASMSpec7, errormsg: String): Unit = {
    // Looked up by the submachine itself; a submachine taken from a reduced or renaming spec is
    // not a key, so the error then has no location.
    val submachineLoc = specLocs.get(submachine).map(_.loc)
    throw Typeerror(errormsg, submachineLoc)
  }
}

object Submachines {
  def getSubmachines(specs: List[Spec]): List[Machine] = {
    // map binds weaker than ++, so spec2machine_safe is applied to the whole concatenated list,
    // not just the renamed machines.
    specs.filterType[DataASMSpec7] ++
    specs.filterType[ReducedDataASMSpec].map(_.reduceddataasm) ++
    specs.filterType[DataASMRenamingSpec].map(_.renamedASM) map
    Machine.spec2machine_safe
  }

  def getSubmachinesRecursiv(specs: List[Spec]): List[Machine] = {
    val found_submachines = getSubmachines(specs)
    // Adds the submachines listed by each found Machine, keeping an entry found on both levels
    // once.
    Primitive.detunion(found_submachines, found_submachines.flatMap(_.submachines))
  }

  def getSubmachineSpecs(specs: List[Spec]): List[DataASMSpec7] = {
    // The result is grouped by kind: direct DataASM specs first, then reduced ones, then renamed
    // ones, regardless of their order in specs.
    specs.filterType[DataASMSpec7] ++
    specs.filterType[ReducedDataASMSpec].map(_.reduceddataasm) ++
    specs.filterType[DataASMRenamingSpec].map(_.renamedASM)
  }
}
