package kiv.dataasm.assertions

import kiv.expr._
import kiv.prog._
import kiv.util.Typeerror
import kiv.printer.Prettyprint

// Needs state for determining the type of lock/signal variable
/**
  * This is not a Stateless utility, as it depends on the mutexAssertion
  */
class AuxiliaryCallAnalysis(mutexAssertion:           MutexAssertion,
                            ownerAssertion:            OwnerAssertion,
                            rWLockAssertion:          RWLockAssertion) {
  /**
   * Only the unlock names carry the trailing '#'. A substring test on them cannot match the lock
   * names.
   */
  val rWLockUnLockCalls: List[String] = List("rwlock_runlock#", "rwlock_wunlock#")
  /**
   * "rwlock_rlock" and "rwlock_wlock" also match longer names that contain them, such as a variant
   * ending in '#'.
   */
  val rWLockLockUnlockCalls: List[String] = List("rwlock_rlock", "rwlock_wlock", "rwlock_runlock#", "rwlock_wunlock#")

  // Top level function to create all the Auxiliary Calls from all Procs with Auxiliary Annotations
  def analyseAuxiliaryDeclarations(declarations: List[Anydeclaration],
                                   state:        List[Expr]): List[AuxiliaryCall] = {
    // Only operation declarations typed as AuxiliaryOperation0 produce calls. All other
    // declarations yield nothing.
    declarations.flatMap(anydeclaration => anydeclaration match {
      case opdecl@Opdeclaration0(_, _, declType, _, _) =>
        if(declType.isInstanceOf[AuxiliaryOperation0])
          analyseAuxiliaryDeclaration(opdecl.declprocdecl, state)
        else
          List()
      case Declaration(_, _, _)                => List()
      case Extdeclaration(_, _, _, _)          => List()
      case LabOpdecl(_, _, _, _, _, _, _)      => List()
    })
  }

  /**
    * returns all lock calls that are not closed by an unlock at the end, or which are not opened by a lock at the start
    */
  def analyseAuxiliaryDeclaration(decl:  Procdecl,
                                  state: List[Expr]): List[AuxiliaryCall] = {
    /** returns pair of list of openrange calls and list of closerange calls */
    def rec(pe: PExpr, openranges: List[Openrange], auxiliaryCalls: List[AuxiliaryCall]) : (List[Openrange], List[AuxiliaryCall]) =
      pe match {
        case prog : Prog            => recprog(prog, openranges, auxiliaryCalls)
        // A Typeerror thrown here is caught by the enclosing recprog. It propagates only when
        // decl.prog itself is not a Prog.
        case expr : Expr            => throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: 'analyseAuxiliaryDeclaration' called with Expr ~A.", expr))
        case pap : PAp              => throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: 'analyseAuxiliaryDeclaration' called with PAp ~A.", pap))
      }

    def recprog(alpha: Prog, openranges: List[Openrange], auxiliaryCalls: List[AuxiliaryCall]) : (List[Openrange], List[AuxiliaryCall]) = try {
      alpha match {
        // The state after p is threaded into q, so an unlock in q can close a lock opened in p.
        case Comp(p, q) =>   {val res = rec(p, openranges, auxiliaryCalls); rec(q, res._1, res._2)}   // Check if this is the correct order to check the programs
        case Call(proc, apl) if AssertionUtils.isOpenlockCall(proc) =>
          (Openrange(proc, apl, "") :: openranges, auxiliaryCalls)
        case Call(proc, apl) if AssertionUtils.isUnlockCall(proc) =>
          findOpenrange(proc, apl, openranges) match {
            // if Auxiliary Call is used with a Proc which has opened locks somewhere else, they will not be registered here and invalidate analysis.
            // those can be found by comparing the Openranges of the Procs with it's callers?  (actually only callers, could have annotations, and not closing the lock)
            case None => (openranges, AuxiliaryCall(decl.proc.procsym.name, false, Openrange(proc, apl, ""), analyseVariables(proc, apl, decl.fpl, state)) :: auxiliaryCalls)
            // filter drops every openrange equal to the match, so identical duplicate lock calls
            // are all closed by a single unlock.
            case matchingOpenrange => (openranges.filter(openrange => openrange != matchingOpenrange.get), auxiliaryCalls)
          }
        case Call(_, _)          => (openranges, auxiliaryCalls)
        case Bcall(proc, apl, _) if AssertionUtils.isOpenlockCall(proc) =>
          (Openrange(proc, apl, "") :: openranges, auxiliaryCalls)
        case Bcall(proc, apl, _) if AssertionUtils.isUnlockCall(proc) =>
          findOpenrange(proc, apl, openranges) match {
            // if Auxiliary Call is used with a Proc which has opened locks somewhere else, they will not be registered here and invalidate analysis.
            // those can be found by comparing the Openranges of the Procs with it's callers?  (actually only callers, could have annotations, and not closing the lock)
            case None => (openranges, AuxiliaryCall(decl.proc.procsym.name, false, Openrange(proc, apl, ""), analyseVariables(proc, apl, decl.fpl, state)) :: auxiliaryCalls)
            case matchingOpenrange => (openranges.filter(openrange => openrange != matchingOpenrange.get), auxiliaryCalls)
          }
        case Bcall(_, _, _)         => (openranges, auxiliaryCalls)
        case ai: AnyIf    => {
          // Both branches start from the same incoming openranges and calls. Their results are
          // then intersected rather than chained.
          val newVariableOpenranges = rec(ai.prog1, openranges, auxiliaryCalls)
          val newVariableOpenranges2 = rec(ai.prog2, openranges, auxiliaryCalls)
          // the else if might add some uninterestin Auxiliary Calls of lock's inside the condition of the if,
          //    but that doesn't matter, as it will lead to no proof obligations and no annotation positions, and need to filter also for the unlocks brings more trouble than help
          mergeAuxiliaryCallsAndOpenranges(newVariableOpenranges._1, newVariableOpenranges2._1,
            newVariableOpenranges._2, newVariableOpenranges2._2)
        }

        // TODO Choose e.g. in SpinLock benutzen um das zu verhindern!
        case Choose(_, _, p, q) => {
          val newVariableOpenranges = rec(p, openranges, auxiliaryCalls)
          val newVariableOpenranges2 = rec(q, openranges, auxiliaryCalls)
          // the else if might add some uninterestin Auxiliary Calls of lock's inside the condition of the if,
          mergeAuxiliaryCallsAndOpenranges(newVariableOpenranges._1, newVariableOpenranges2._1,
            newVariableOpenranges._2, newVariableOpenranges2._2)
        }
        case Itlchoose(_, _, p, q) =>
          val newVariableOpenranges = rec(p, openranges, auxiliaryCalls)
          val newVariableOpenranges2 = rec(q, openranges, auxiliaryCalls)
          // the else if might add some uninterestin Auxiliary Calls of lock's inside the condition of the if,
          mergeAuxiliaryCallsAndOpenranges(newVariableOpenranges._1, newVariableOpenranges2._1,
            newVariableOpenranges._2, newVariableOpenranges2._2)
        // The loop body is analysed once, as a single pass.
        case While(_, p)            => rec(p, openranges, auxiliaryCalls)

        case Labeled3(_, _, _, _, Some(p)) => rec(p, openranges, auxiliaryCalls)
        case Annotated(_, _, _, Some(q)) => rec(q, openranges, auxiliaryCalls)
        case Let(_, p)              => rec(p, openranges, auxiliaryCalls)
        case Atomic(_, _, p) =>
          rec(p, openranges, auxiliaryCalls)
        // Only the protected body is analysed. Lock and unlock calls in handlers are not seen.
        case TryCatch(p, _) =>
          rec(p, openranges, auxiliaryCalls)
        case When(p) =>
          rec(p, openranges, auxiliaryCalls)

        case Loop(p, _) =>
          rec(p, openranges, auxiliaryCalls)
        case Pstar(p) =>
          rec(p, openranges, auxiliaryCalls)
        // TODO how is Itllet meant to be understood, does it have an else like branch, or should these open/unlock calls also be put inside the different branches?
        case Itllet(_, p)           =>
          rec(p, openranges, auxiliaryCalls)
        case Itlwhile(_, p)         =>
          rec(p, openranges, auxiliaryCalls)

        // TODO how is Forall meant to be understood, does it have an else like branch, or should these open/unlock calls also be put inside the different branches?
        case Forall(_, _, p, _)     =>
          rec(p, openranges, auxiliaryCalls)

        // no overwriting of variables (parameters) with class variables is possible, so no relevant lock's in called/returning procedure
        case ReturnProg(_, _)       => (openranges, auxiliaryCalls)

        // With no body, these leave the state unchanged.
        case Annotated(_, _, _, None) => (openranges, auxiliaryCalls)
        case Labeled3(_, _, _, _, None) => (openranges, auxiliaryCalls)

        // variables could get changed, but not all locks, if they are those handed as a parameter, we could state some decrease in obligations, but actually
        case Parasg1(_)             => (openranges, auxiliaryCalls)
        // These constructs neither open nor close a range.
        case Await(_)               => (openranges, auxiliaryCalls)
        case Precall(_, _)          => (openranges, auxiliaryCalls)
        case Abort                  => (openranges, auxiliaryCalls)
        case Throw0(_, _)           => (openranges, auxiliaryCalls)
        case Pblocked               => (openranges, auxiliaryCalls)
        case Exprprog(_)            => (openranges, auxiliaryCalls)
        case Skip                   => (openranges, auxiliaryCalls)

        // These throw, but recprog's own catch turns the throw into an unchanged state for this
        // node.
        case Apar(_, _)             => throw Typeerror("Unsupported Apar at AuxiliaryCallAnalysis");
        case IntPar(_, _, _, _, _, _) => throw Typeerror("Unsupported IntPar at AuxiliaryCallAnalysis");
        case Itlpor(_, _)           => throw Typeerror("Unsupported Itlpor at AuxiliaryCallAnalysis");
        case Por(_, _)              => throw Typeerror("Unsupported Por at AuxiliaryCallAnalysis");
        case Rpar(_, _)             => throw Typeerror("Unsupported Rpar at AuxiliaryCallAnalysis");
        case Spar(_, _)             => throw Typeerror("Unsupported Spar at AuxiliaryCallAnalysis");

        case ReturnAsg(_, _)        => throw Typeerror("Unsupported ReturnAsg at AuxiliaryCallAnalysis");
        case _: MatchProg           => throw Typeerror("Unsupported MatchProg at AuxiliaryCallAnalysis");
      }
    } catch {
      // A failure inside a subprogram is logged and that node leaves the incoming state unchanged.
      // An enclosing Comp or branch still goes on with the rest.
      case e: Typeerror =>
        System.err.println("Analysing the auxiliary prog: " + alpha + " \n failed");
        System.err.println(e.toString);
        System.err.println();
        (openranges, auxiliaryCalls)
      case e: Exception =>
        System.err.println("Analysing the auxiliary prog: " + alpha + " \n failed");
        System.err.println(e.getMessage);
        System.err.println();
        (openranges, auxiliaryCalls)
    }

    // The result combines two kinds. Unlocks with no earlier lock in this proc carry lockCall
    // false. Locks still open at the end carry lockCall true.
    val (openranges, auxiliaryCalls) = rec(decl.prog, List(), List())

    try {
      // If analyseVariables throws for any leftover openrange, none of them are added and only the
      // calls from unmatched unlocks are returned.
      auxiliaryCalls ++ openranges.flatMap(openrange => {
        List(AuxiliaryCall(decl.proc.procsym.name, true, openrange,
          analyseVariables(openrange.proc, openrange.apl, decl.fpl, state)))
      })
    } catch {
      case e: Exception =>
        System.err.println("Failed to create Auxiliary Calls for remaining Openranges:")
        openranges.foreach(x => System.err.println(x))
        e.printStackTrace()
        auxiliaryCalls
    }
  }

  // Dispatches to the assertion that handles the given unlock proc
  def findOpenrange(proc: Proc, apl: Apl, openranges: List[Openrange]) : Option[Openrange] = {
    // Names are matched by substring, and the order of checks decides precedence. A name
    // containing both "mutex_unlock#" and "release" goes to the mutex assertion.
    if (proc.procsym.name.contains("mutex_unlock#")) {
      mutexAssertion.getMatchingOpenrange(proc, apl, openranges)
    } else if (proc.procsym.name.contains("release")) {
      ownerAssertion.getMatchingOpenrange(proc, apl, openranges)
    }  else if (rWLockUnLockCalls.exists(rWLockCall => proc.procsym.name.contains(rWLockCall))) {
      rWLockAssertion.getMatchingOpenrange(proc, apl, openranges)
    } else {
      // An unlock name that passes isUnlockCall but matches none of these throws. recprog catches
      // this and leaves the state unchanged.
      throw Typeerror("Unknown proc for finding matching Openrange")
    }
  }

  // TODO The If Openrange with then and else would actually be closd? Hm. Because ther eis a variable subsitution going on, with the actual parameters inserted for the formal parameters...
  def mergeAuxiliaryCallsAndOpenranges(ifOpenranges:          List[Openrange],
                                       elseOpenranges:        List[Openrange],
                                       ifAuxiliaryCalls:      List[AuxiliaryCall],
                                       elseAuxiliaryCalls:    List[AuxiliaryCall]) : (List[Openrange], List[AuxiliaryCall]) = {
    // An openrange stays open after the branch only if a matching openrange is also open in the
    // else branch. A lock opened in just one branch is dropped here.
    val newOpenranges       = ifOpenranges.flatMap(ifOpenrange => {
      val matchingElseOpenrange = AssertionUtils.findMatchingOpenrange(ifOpenrange, elseOpenranges)
      // openrange needs to be closed in both branches!
      if(matchingElseOpenrange.isEmpty)
        List()
      else
        List(ifOpenrange)
    }
    )
    // An auxiliary call survives only if an equal call is found in the else-branch list, compared
    // by lockCall, openrange and variables.
    val newAuxiliaryCalls   =  ifAuxiliaryCalls.flatMap(ifAuxiliaryCall => {
      val matchingElseAuxiliaryCall = findMatchingAuxiliaryCall(ifAuxiliaryCall, elseAuxiliaryCalls)
      // openrange needs to be closed in both branches!
      if (matchingElseAuxiliaryCall.isEmpty)
        List()
      else
        List(ifAuxiliaryCall)
    }
    )
    (newOpenranges, newAuxiliaryCalls)
  }

  /*
 * Finds an auxiliary call with the same lockCall flag, openrange and variables
 */
  def findMatchingAuxiliaryCall(toMatchAuxiliaryCall:  AuxiliaryCall,
                                auxiliaryCalls:  List[AuxiliaryCall]) : Option[AuxiliaryCall] = {
    // The proc name, the first AuxiliaryCall field, is not compared. Equal calls from different
    // procs therefore match.
    auxiliaryCalls.find(auxiliaryCall =>
      toMatchAuxiliaryCall.lockCall == auxiliaryCall.lockCall &&
        toMatchAuxiliaryCall.openrange == auxiliaryCall.openrange &&
        toMatchAuxiliaryCall.variables == auxiliaryCall.variables
    )
  }

  def analyseVariables(proc: Proc, apl: Apl, fpl: Fpl, state: List[Expr]): Option[VariableMapping] = {
    // This accepts both lock and unlock names, because leftover openranges come from lock calls
    // and unmatched ones from unlock calls.
    if (proc.procsym.name.contains("mutex_unlock#") || proc.procsym.name.contains("mutex_lock#")) {
      mutexAssertion.analyseAuxiliaryVariables(proc, apl, fpl, state)
    } else if (proc.procsym.name.contains("release") || proc.procsym.name.contains("acquire")) {
      ownerAssertion.analyseAuxiliaryVariables(proc, apl, fpl, state)
    } else if (rWLockLockUnlockCalls.exists(rWLockCall => proc.procsym.name.contains(rWLockCall))) {
      rWLockAssertion.analyseAuxiliaryVariables(proc, apl, fpl, state)
    } else {
      throw Typeerror("Unknown proc for analysing Auxiliary Variables" + proc + " variables: " + apl);
    }
  }
}
