/*
 * Derives label-ranged lock assertions for the operations of a DataASM by walking each operation's
 * program and pairing lock calls with later unlock calls. Each lock call met under a label becomes
 * an Openrange. A matching unlock call hands the open ranges to the mutex, owner or reader-writer
 * assertion helper, which returns new LabelRangedAssertions and the ranges still open. Calls to
 * auxiliary procedures found by AuxiliaryCallAnalysis are replayed as the lock or unlock calls
 * they stand for. At if and choose statements both branches are analysed from the same state, and
 * their open ranges and assertions are merged, splitting ranges around the condition label.
 * Analysis errors are printed to standard error, and the state reached before the failing
 * statement is kept.
 */
package kiv.dataasm.assertions

import kiv.expr._
import kiv.prog._
import kiv.dataasm._
import kiv.spec.LabelRange
import kiv.signature.{GlobalSig, Signature}
import kiv.util.{StringFct, Typeerror}
import kiv.printer.Prettyprint

class DataAnalysis(sig: Signature, state: List[Xov]) {
  val lockingCalls = Array("mutex_lock#", "acquire", "rwlock_rlock#","rwlock_wlock#")
  val unlockingCalls = Array("mutex_unlock#", "release", "rwlock_runlock#","rwlock_wunlock#")
  /**
   * Tested by substring against the procedure name in createAssertion to route reader-writer
   * unlock calls to rWLockAssertion.
   */
  val rWLockUnLockCalls = List("rwlock_runlock#", "rwlock_wunlock#")
  /**
   * Tested by substring in createCorrectAplForAuxiliaryCall, where any name containing one of
   * these entries, lock or unlock, goes to rWLockAssertion.
   */
  val rWLockLockUnlockCalls = List("rwlock_rlock", "rwlock_wlock", "rwlock_runlock#", "rwlock_wunlock#")

  /**
   * These three helpers are shared: auxiliaryCallAnalysis gets the same instances that
   * createAssertion, createCorrectAplForAuxiliaryCall and the complementary assertions use later.
   */
  val mutexAssertion = new MutexAssertion(sig)
  val ownerAssertion = new OwnerAssertion(sig)
  val rWLockAssertion = new RWLockAssertion(sig)
  val auxiliaryCallAnalysis = new AuxiliaryCallAnalysis(mutexAssertion, ownerAssertion, rWLockAssertion)

  /**
   * The auxiliary-call analysis runs first because computeAssertions needs its result to recognise
   * calls to auxiliary procedures. The state parameter here shadows the constructor's state, which
   * computeAssertions still reads. The assertions are only printed, not returned, and any
   * Exception ends the whole run with a message on standard error.
   */
  def analyseDeclarations(declarations: List[Anydeclaration], state: List[Expr], ownerships: List[ExprOwnedBy]): Unit = {
      try {
        // Both steps run with sig set as the current global signature.
        GlobalSig.withCurrentSig(sig, {
          System.out.println("##############################################")
          val analyzedAuxiliarys = auxiliaryCallAnalysis.analyseAuxiliaryDeclarations(declarations, state)
          computeAssertions(declarations, ownerships, analyzedAuxiliarys)
        })
      }
      catch {
        case e: Exception => {
          System.err.println("Failed to Analyse the declarations")
          System.err.println(e.getMessage)
        }
      }
  }

  /**
   * Only Opdeclaration0 entries yield assertions. Each one's program is analysed for lock ranges,
   * and those ranges are combined by ValueAssertions and printed. The per-declaration lists are
   * then flattened in declaration order. Declaration, Extdeclaration and LabOpdecl give Nil.
   */
  def computeAssertions(declarations: List[Anydeclaration], ownership: List[ExprOwnedBy], auxiliary: List[AuxiliaryCall]): List[LabelRangedAssertion] = {
     for(declaration <- declarations) yield {
       declaration match {
         case opdeclaration: Opdeclaration0 => {
           val name = opdeclaration.declname
           val declprocdecl = opdeclaration.declprocdecl
           val (computedAssertions, labels) : (List[LabelRangedAssertion], Set[String]) = analyseProg(declprocdecl, ownership, auxiliary)
           // Here state is the constructor's List[Xov], since this method has no parameter of that
           // name.
           val assertions = ValueAssertions.computeAssertions(declprocdecl, ownership, computedAssertions, labels, state)
           System.out.println(s"Generated Assertions for $name :")
           assertions.foreach(assertion => assertion.printAssertion())
           System.out.println("##############################################")
           assertions
         }
         case declaration: Declaration => Nil
         case extdeclaration: Extdeclaration => Nil
         case labOpdecl: LabOpdecl => Nil
       }
     }
  }.flatten

  /**
   * Threads a four-part state through the program: the open ranges not yet closed, the pending
   * label (the latest label not yet used by a call), every label seen and the assertions so far. A
   * lock call takes the pending label as its range start, and an unlock call uses it as the
   * closing label. The result pairs the assertions, extended with complementary ones, with the set
   * of labels.
   */
  def analyseProg(pd: Procdecl, ownership: List[ExprOwnedBy], auxiliarys: List[AuxiliaryCall]): (List[LabelRangedAssertion], Set[String]) = {
    //Hilfsfunktionen
    def rec(label: Option[String], pe: PExpr, openranges: List[Openrange], labels: Set[String], computedAssertions: List[LabelRangedAssertion]):
      (List[Openrange], Option[String], Set[String], List[LabelRangedAssertion]) = {

      // Only a Prog is analysed. An Expr or PAp throws Typeerror, and when rec was called from
      // recprog, that recprog's catch reports it.
      pe match {
        case prog: Prog => recprog(label: Option[String], prog: Prog, openranges: List[Openrange], labels: Set[String], computedAssertions: List[LabelRangedAssertion])
        case _ => {
          pe match {
            case expr : Expr => throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: analyseProg called with Expr ~A.", expr))
            case pap: PAp=> throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: analyseProg called with PAp ~A.", pap))
          }
        }
      }
    }

    // Each case returns the same tuple shape as rec. The try covers the whole match, so a failure
    // in a nested step is caught by the innermost recprog around it. That recprog prints a warning
    // and returns its own input state, and the walk goes on with the next statement.
    def recprog(label: Option[String], alpha: Prog, openranges: List[Openrange], labels: Set[String], computedAssertions: List[LabelRangedAssertion]):
      (List[Openrange], Option[String], Set[String], List[LabelRangedAssertion]) = {
        try {
          alpha match {
            // Every part of the state flows from pa into pb, including the pending label, so a
            // label that ends pa still applies to a call at the start of pb.
            case Comp(pa, pb) => {
              val (or: List[Openrange], finlabel: Option[String], labels1 : Set[String], computedAssertions1: List[LabelRangedAssertion]) = rec(label, pa, openranges, labels, computedAssertions)
              rec(finlabel, pb, or, labels1, computedAssertions1)
            }
            case Call(proc, apl) => {
              // A lock call opens a range only when a label is pending; without one it falls
              // through to the unlock and auxiliary tests. Opening or closing a range resets the
              // pending label to None, so one label cannot start or close a second range.
              if (AssertionUtils.isOpenlockCall(proc) && label.isDefined) {
                (new Openrange(proc, apl, label.get) :: openranges, None, labels, computedAssertions)
              }
              else if (openranges.nonEmpty && AssertionUtils.isUnlockCall(proc)) {
                // label.get throws when an unlock call has no pending label. The catch below then
                // keeps the state from before this call.
                val (newAssertion: List[LabelRangedAssertion], newopenranges: List[Openrange]) = createAssertion(proc, apl, openranges, label.get, labels)
                (newopenranges, None, labels, computedAssertions ++ newAssertion)
              }
              else if(getAuxiliaryCalls(proc, auxiliarys).nonEmpty) {
                // applyAuxiliaryCalls returns its pair as (assertions, open ranges), the reverse
                // of the order in this tuple.
                val (newAssertions, newOpenranges) = applyAuxiliaryCalls(proc, apl, label, labels, auxiliarys, computedAssertions, openranges)
                (newOpenranges, None, labels, newAssertions)
              }
              else (openranges, label, labels, computedAssertions)
            }
            // Bcall is handled exactly like Call, and its third component is ignored.
            case Bcall(proc, apl, _) => {
              if (AssertionUtils.isOpenlockCall(proc) && label.isDefined) {
                (new Openrange(proc, apl, label.get) :: openranges, None, labels, computedAssertions)
              }
              else if (openranges.nonEmpty && AssertionUtils.isUnlockCall(proc)) {
                val (newAssertion: List[LabelRangedAssertion], newopenranges: List[Openrange]) = createAssertion(proc, apl, openranges, label.get, labels)
                (newopenranges, None, labels, computedAssertions ++ newAssertion)
              }
              else if (getAuxiliaryCalls(proc, auxiliarys).nonEmpty) {
                val (newAssertions, newOpenranges) = applyAuxiliaryCalls(proc, apl, label, labels, auxiliarys, computedAssertions, openranges)
                (newOpenranges, None, labels, newAssertions)
              }
              else (openranges, label, labels, computedAssertions)
            }
            // The pending label becomes the condition label for both branches. After the branches
            // the pending label is None.
            case _: AnyIf => {
              analyseTwoBranches(alpha.prog1, alpha.prog2, openranges, computedAssertions, labels, label)
            }
            case _: AnyChoose => {
              analyseTwoBranches(alpha.prog, alpha.prog2, openranges, computedAssertions, labels, label)
            }
            // Statements with one body are analysed through that body with the pending label
            // unchanged, so a while or loop body is walked exactly once.
            case _: AnyWhile | _: AnyLet | _: Atomic | _: Forall | _: TryCatch | _: UnaryProg | _: Loop =>
              rec(label, alpha.prog, openranges, labels, computedAssertions)
            // A label with a body becomes the pending label inside the body and joins the label
            // set.
            case Labeled3(n, _, _, _, Some(p)) => rec(Some(n), p, openranges, labels + n, computedAssertions)
            // A label without a body is returned as pending, so it applies to the next statement
            // of the enclosing Comp.
            case Labeled3(n, _, _, _, None) => (openranges, Some(n), labels + n, computedAssertions)
            // Annotated statements follow the same rule with their optional label. An unlabelled
            // annotation keeps the current pending label.
            case Annotated(Some(label), _, _, Some(p)) => rec(Some(label), p, openranges, labels + label, computedAssertions)
            case Annotated(None, _, _, Some(p)) => rec(label, p, openranges, labels, computedAssertions)
            case Annotated(None, _, _, None) => (openranges, label, labels, computedAssertions)
            case Annotated(Some(label), _, _, None) => (openranges, Some(label), labels + label, computedAssertions)
            // Statements that neither call nor branch leave the whole state as it is, pending
            // label included.
            case _: ReturnProg => (openranges, label, labels, computedAssertions)
            case _: Precall => (openranges, label, labels, computedAssertions)
            case _: Await => (openranges, label, labels, computedAssertions)
            case Abort => (openranges, label, labels, computedAssertions)
            case _: Exprprog => (openranges, label, labels, computedAssertions)
            case _: Throw0 => (openranges, label, labels, computedAssertions)
            case Pblocked => (openranges, label, labels, computedAssertions)
            case Skip => (openranges, label, labels, computedAssertions)
            case _: Parasg1 => (openranges, label, labels, computedAssertions)
            // These forms throw Typeerror, which the catch below turns into a warning, so the
            // statement is skipped with its incoming state.
            case _: AnyPor => throw Typeerror("DataAnalysis: Unsupported Prog" + alpha)
            case _: AnyPar => throw Typeerror("DataAnalysis: Unsupported Prog" + alpha)
            case _: IntPar => throw Typeerror("DataAnalysis: Unsupported Prog" + alpha)
            case _: ReturnAsg  => throw Typeerror("DataAnalysis: Unsupported Prog" + alpha)
            case _: MatchProg  => throw Typeerror("DataAnalysis: Unsupported Prog" + alpha)
          }
        }
        catch {
          // A Typeerror is printed with toString and other exceptions with getMessage. Both cases
          // return the state this statement received.
          case error : Typeerror => {
            System.err.println("Analysing the prog at label: " + label + " for correct locking failed, generated assertions could be wrong")
            System.err.println(error.toString)
            System.err.println()
            (openranges, label, labels, computedAssertions)
          }
          case error : Exception  => {
            System.err.println("Analysing the prog at label: " + label + " for correct locking failed, generated assertions could be wrong")
            System.err.println(error.getMessage)
            System.err.println()
            (openranges, label, labels, computedAssertions)
          }
        }
      }

      //Berechnet für zwei Verzweigungen im Programm die Openranges und die Assertions
      def analyseTwoBranches(firstProg: PExpr, secondProg: PExpr, oldOpenranges: List[Openrange], oldAssertions: List[LabelRangedAssertion],
                             oldLabels : Set[String], conditionLabel: Option[String]): (List[Openrange], Option[String], Set[String], List[LabelRangedAssertion]) = {
        // The first labels decide which merge is used. The last labels are read only in the merge
        // for two labelled branches.
        val firstLabelFirstBranch = AssertionUtils.getFirstLabelOfProg(firstProg)
        val firstLabelSecondBranch = AssertionUtils.getFirstLabelOfProg(secondProg)
        val lastLabelFirstBranch = AssertionUtils.getLastLabelOfProg(firstProg)
        val lastLabelSecondBranch = AssertionUtils.getLastLabelOfProg(secondProg)

        // Both branches start from the same incoming open ranges, labels and assertions, so each
        // branch result holds the old state plus that branch's own changes. Their label sets are
        // joined.
        if(firstLabelFirstBranch.isDefined && firstLabelSecondBranch.isDefined) {
          val (newOpenrangesFirstBranch: List[Openrange], _ , labelsFirstBranch: Set[String], newAssertionsFirstBranch: List[LabelRangedAssertion]) =
            rec(conditionLabel, firstProg, oldOpenranges, oldLabels, oldAssertions)
          val (newOpenrangesSecondBranch: List[Openrange], _ , labelsSecondBranch: Set[String], newAssertionsSecondBranch: List[LabelRangedAssertion]) =
            rec(conditionLabel, secondProg, oldOpenranges, oldLabels, oldAssertions)
          val (newOpenranges, newAssertions) = mergeTwoBranches(newOpenrangesFirstBranch, newOpenrangesSecondBranch, newAssertionsFirstBranch, newAssertionsSecondBranch,
            oldOpenranges, oldAssertions , conditionLabel, firstLabelFirstBranch, firstLabelSecondBranch, lastLabelFirstBranch, lastLabelSecondBranch, labelsFirstBranch ++ labelsSecondBranch)
          (newOpenranges, None, labelsFirstBranch ++ labelsSecondBranch, newAssertions)
        }
        else if(firstLabelFirstBranch.isDefined) {
          // The unlabelled branch is not analysed. conditionLabel.get throws when the statement
          // had no pending label.
          val (newOpenrangesFirstBranch: List[Openrange], _ , labelsFirstBranch: Set[String], newAssertionsFirstBranch: List[LabelRangedAssertion]) =
            rec(conditionLabel, firstProg, oldOpenranges, oldLabels, oldAssertions)
          // Example: [A] is open before the if. If the branch closes A and opens B, it gives [B],
          // and the filter leaves []. If the branch only opens B, [B, A] becomes [A].
          val correctedOpenranges = correctOpenrangesOfSingleBranch(newOpenrangesFirstBranch, oldOpenranges)
          val corretedAssertions = correctAssertionsOfSingleBranch(newAssertionsFirstBranch, oldAssertions, conditionLabel.get)
          (correctedOpenranges, None, labelsFirstBranch, corretedAssertions)
        }
        else if(firstLabelSecondBranch.isDefined) {
          val (newOpenrangesSecondBranch: List[Openrange], _ , labelsSecondBranch: Set[String], newAssertionsSecondBranch: List[LabelRangedAssertion]) =
            rec(conditionLabel, secondProg, oldOpenranges, oldLabels, oldAssertions)
          val correctedOpenranges = correctOpenrangesOfSingleBranch(newOpenrangesSecondBranch, oldOpenranges)
          val corretedAssertions = correctAssertionsOfSingleBranch(newAssertionsSecondBranch, oldAssertions, conditionLabel.get)
          (correctedOpenranges, None, labelsSecondBranch, corretedAssertions)
        }
        else {
          (oldOpenranges, None, oldLabels, oldAssertions)
        }
    }

    // The walk starts with no pending label, no open ranges, no labels and no assertions.
    val (openranges: List[Openrange], _ , labels: Set[String], computedAssertions: List[LabelRangedAssertion]) =
      rec(None, pd.prog, List(), Set(), List())
    // Ranges still open after the whole program are reported but produce no assertion.
    if(openranges.nonEmpty) {
      System.err.println("Not closed Openranges")
      openranges.foreach(openrange => { System.err.println(s"No matching unlock call was found for ${openrange.proc} with variables: ${openrange.apl} at label:${openrange.label}")})
    }
    // Complementary assertions are derived from the lock assertions and the full label set. When
    // there are no lock assertions, none are added.
    if(computedAssertions.nonEmpty) {
      (computedAssertions ++ ComplementaryAssertions.createComplementaryAssertions(computedAssertions, labels, mutexAssertion, ownerAssertion, rWLockAssertion), labels)
    }
    else (computedAssertions, labels)
  }

    // Replays each auxiliary whose name matches proc, in list order. Open ranges and assertions
    // are threaded from one replay to the next, so a range opened by one auxiliary can be closed
    // by a later one. curlabel.get throws when no label is pending, and recprog catches that and
    // keeps its input state.
    def applyAuxiliaryCalls(proc: Proc, apl: Apl, curlabel: Option[String], labels: Set[String], auxiliarys: List[AuxiliaryCall],
                            computedAssertions: List[LabelRangedAssertion], openranges: List[Openrange]): (List[LabelRangedAssertion], List[Openrange]) = {
      var newAssertions = computedAssertions
      var newOpenranges = openranges

      getAuxiliaryCalls(proc, auxiliarys).foreach(auxiliary => {
        // The range gets this call site's label and argument list before it is opened or used to
        // close a range. The auxiliary's stored openrange stays unchanged for its other calls.
        val label = curlabel.get
        val auxapl = createCorrectAplForAuxiliaryCall(apl, auxiliary)
        // A locking auxiliary opens a range for the underlying lock procedure. Otherwise the
        // underlying unlock procedure closes ranges through createAssertion, and its new
        // assertions are put in front of the existing ones.
        if(auxiliary.lockCall) {
          newOpenranges = (new Openrange(auxiliary.openrange.proc, auxapl, label) :: newOpenranges)
        } else {
          val (createdAssertions, remainingOpenranges) = createAssertion(auxiliary.openrange.proc, auxapl, newOpenranges, label, labels)
          newAssertions = createdAssertions ++ newAssertions
          newOpenranges = remainingOpenranges
        }
      })
      (newAssertions, newOpenranges)
    }

    // Matches on exact procedure-symbol name. All matches are kept in list order, and an empty
    // list means the call is not auxiliary.
    def getAuxiliaryCalls(proc: Proc, auxiliarys: List[AuxiliaryCall]): List[AuxiliaryCall] = {
      auxiliarys.flatMap(auxiliary => {
        if(auxiliary.name == proc.procsym.name) List(auxiliary)
        else Nil
      })
    }

    // With no recorded variables, the stored argument list is used and the call site's apl is
    // ignored. Otherwise the underlying procedure's name, tested by substring in the order mutex,
    // owner, reader-writer, picks the helper that rebuilds the argument list from apl. Any other
    // name throws Typeerror.
    def createCorrectAplForAuxiliaryCall(apl: Apl, auxiliary: AuxiliaryCall): Apl = {
      if(auxiliary.variables.isEmpty) auxiliary.openrange.apl
      else {
        if(auxiliary.openrange.proc.procsym.name.contains("mutex_unlock#") || auxiliary.openrange.proc.procsym.name.contains("mutex_lock#")) {
          mutexAssertion.createCorrectAplForAuxiliaryCall(apl, auxiliary)
        }
        else if(auxiliary.openrange.proc.procsym.name.contains("release") || auxiliary.openrange.proc.procsym.name.contains("acquire")) {
          ownerAssertion.createCorrectAplForAuxiliaryCall(apl, auxiliary)
        }
        else if(rWLockLockUnlockCalls exists {auxiliary.openrange.proc.procsym.name.contains(_)}) {
          rWLockAssertion.createCorrectAplForAuxiliaryCall(apl, auxiliary)
        }
        else throw Typeerror("Unknown proc for analysing Auxiliary Variables")
      }
    }

    // Uses contains, so Openrange equality decides what counts as existing. The order of the
    // branch's list is kept.
    def correctOpenrangesOfSingleBranch(openranges: List[Openrange], existingOpenranges: List[Openrange]): List[Openrange] = {
      openranges.filter(openrange => existingOpenranges.contains(openrange))
    }

   // Keeps assertions that existed before the branch, or that pass the same test as
   // isStartingAfterLabel against conditionLabel. Other new assertions from the branch are
   // dropped.
   def correctAssertionsOfSingleBranch(newAssertions: List[LabelRangedAssertion], existingAssertions: List[LabelRangedAssertion],
                                       conditionLabel: String): List[LabelRangedAssertion] = {
     newAssertions.filter(newAssertion => {
       existingAssertions.contains(newAssertion) || StringFct.labelless(conditionLabel, newAssertion.labelRange.fromlabel)
     })
   }

    // Each branch result still contains the assertions from before the branch, so those are
    // removed first and put back once, in front of the merged ones. All Option labels are read
    // with get, and a None throws NoSuchElementException, which recprog catches.
    def mergeTwoBranches(firstBranchOpenranges: List[Openrange], secondBranchOpenranges: List[Openrange], firstBranchAssertions: List[LabelRangedAssertion],
                         secondBranchAssertions: List[LabelRangedAssertion], existingOpenranges: List[Openrange], existingAssertions: List[LabelRangedAssertion],
                         conditionLabel: Option[String], firstLabelFirstBranch: Option[String], firstLabelSecondBranch: Option[String],
                         lastLabelFirstBranch: Option[String], lastLabelSecondBranch: Option[String], labels: Set[String]): (List[Openrange], List[LabelRangedAssertion]) = {

      val newFirstBranchAssertions = firstBranchAssertions.filter(ifAssertion => !existingAssertions.contains(ifAssertion))
      val newSecondBranchAssertions = secondBranchAssertions.filter(elseAssertion => !existingAssertions.contains(elseAssertion))

      // When both branches leave identical open ranges, the ranges are kept as they are and only
      // the assertions need merging.
      if(firstBranchOpenranges == secondBranchOpenranges) {
        (firstBranchOpenranges, existingAssertions ++
          mergeAssertionsEndingInBranches(newFirstBranchAssertions, newSecondBranchAssertions, conditionLabel.get, firstLabelFirstBranch.get, firstLabelSecondBranch.get,
            lastLabelFirstBranch.get, lastLabelSecondBranch.get))
      }
      else {
        // Otherwise, ranges opened inside the branches and ranges inherited from before the if are
        // merged separately. Inherited ranges closed in just one branch also reshape that branch's
        // assertions.
        val newFirstBranchOpenranges = firstBranchOpenranges.filterNot(openrange => existingOpenranges.contains(openrange))
        val newSecondBranchOpenranges =  secondBranchOpenranges.filterNot(openrange => existingOpenranges.contains(openrange))
        val newOpenranges = mergeNewOpenrangesForTwoBranches(newFirstBranchOpenranges, newSecondBranchOpenranges)
        val oldFirstBranchOpenranges = firstBranchOpenranges.filter(openrange => existingOpenranges.contains(openrange))
        val oldSecondBranchOpenranges = secondBranchOpenranges.filter(openrange => existingOpenranges.contains(openrange))
        val (oldOpenranges, mergedAssertions) = mergeOldOpenrangeAndDeleteAssertions(oldFirstBranchOpenranges, oldSecondBranchOpenranges,
          newFirstBranchAssertions, newSecondBranchAssertions, conditionLabel.get, firstLabelFirstBranch.get, firstLabelSecondBranch.get,
          lastLabelFirstBranch.get, lastLabelSecondBranch.get, labels)
        (newOpenranges ++ oldOpenranges, existingAssertions ++ mergedAssertions)
      }
  }

    // Works on ranges that were open before the if. A range still open in both branches stays open
    // once. A range closed in only one branch is no longer open, and the assertion that branch
    // made for it is split with createTwoCorrectAssertions at the condition label and that
    // branch's first label. Remaining assertions go through mergeAssertionsEndingInBranches.
    def mergeOldOpenrangeAndDeleteAssertions(oldFirstBranchOpenranges: List[Openrange], oldSecondBranchOpenranges: List[Openrange],
                                             newFirstBranchAssertions: List[LabelRangedAssertion], newSecondBranchAssertions: List[LabelRangedAssertion],
                                             conditionLabel: String, firstLabelFirstBranch: String, firstLabelSecondBranch: String,
                                             lastLabelFirstBranch: String, lastLabelSecondBranch: String, labels: Set[String]):
    (List[Openrange], List[LabelRangedAssertion]) = {
      var mergedOpenranges: List[Openrange] = List()
      var mergedAssertions: List[LabelRangedAssertion] = List()
      var secondBranchOpenranges: List[Openrange] = oldSecondBranchOpenranges
      var secondBranchAssertions: List[LabelRangedAssertion] = newSecondBranchAssertions
      var firstBranchAssertions: List[LabelRangedAssertion] = newFirstBranchAssertions

      oldFirstBranchOpenranges.foreach(openrange => {
        // A matched range is removed from the second list so the loop over second-branch leftovers
        // does not handle it again.
        val matchingOpenrange = secondBranchOpenranges.find(elseOpenrange => elseOpenrange == openrange)
        if(matchingOpenrange.isEmpty) {
            // The closing assertion is looked up as the one starting at the label that
            // getNextLabel gives for the range's label. If none is found, the range is reported
            // and dropped.
            val elseAssertion = secondBranchAssertions.find(assertion => assertion.labelRange.fromlabel == AssertionUtils.getNextLabel(openrange.label, labels))
            if(elseAssertion.isEmpty) System.err.println(s"No matching openrange or assertion found for openrange from the first branch: " +
              s"${openrange.proc} at label: ${openrange.label}")
            else {
              System.err.println(s"No matching unlock call found in the first branch for: ${openrange.proc} at label: ${openrange.label} with Variables: ${openrange.apl}")
              // The used assertion is removed so mergeAssertionsEndingInBranches does not handle
              // it a second time.
              secondBranchAssertions = secondBranchAssertions.filter(assertion => assertion != elseAssertion.get)
              mergedAssertions = mergedAssertions ++ createTwoCorrectAssertions(elseAssertion.get, conditionLabel, firstLabelSecondBranch)
            }
        }
        else {
          secondBranchOpenranges = secondBranchOpenranges.filter(elseOpenrange => elseOpenrange != matchingOpenrange.get)
          mergedOpenranges = mergedOpenranges ++ List(openrange)
        }
      })

      // Ranges left here are still open after the second branch but not after the first, so the
      // first branch closed them.
      secondBranchOpenranges.foreach(openrange => {
        val ifAssertion = firstBranchAssertions.find(assertion => assertion.labelRange.fromlabel == AssertionUtils.getNextLabel(openrange.label, labels))
        if(ifAssertion.isEmpty) System.err.println(s"No matching openrange or assertion found for openrange from the second branch: " +
          s"${openrange.proc} at label: ${openrange.label}")
        else {
          System.err.println(s"No matching unlock call found in the second branch for: ${openrange.proc} at label: ${openrange.label} with Variables: ${openrange.apl}")
          firstBranchAssertions = firstBranchAssertions.filter(assertion => assertion != ifAssertion.get)
          mergedAssertions = mergedAssertions ++ createTwoCorrectAssertions(ifAssertion.get, conditionLabel, firstLabelFirstBranch)
        }
      })

      mergedAssertions = mergedAssertions ++ mergeAssertionsEndingInBranches(firstBranchAssertions, secondBranchAssertions, conditionLabel, firstLabelFirstBranch, firstLabelSecondBranch, lastLabelFirstBranch, lastLabelSecondBranch)

      (mergedOpenranges, mergedAssertions)
    }

    // Pairs ranges opened in both branches using AssertionUtils.findMatchingOpenrange. A range
    // opened in only one branch is reported and not kept open. Results are prepended, so they come
    // out in reverse order of the first branch's list.
    def mergeNewOpenrangesForTwoBranches(newFirstBranchOpenranges: List[Openrange], newSecondOpenranges: List[Openrange]): List[Openrange] = {
      var mergedOpenranges: List[Openrange] = List()
      var secondBranchOpenranges = newSecondOpenranges

     newFirstBranchOpenranges.foreach(openrange => {
       val matchingOpenrange = AssertionUtils.findMatchingOpenrange(openrange, secondBranchOpenranges)
       if(matchingOpenrange.isEmpty) {
         System.err.println(s"No matching call found in second branch for: ${openrange.proc} at label: ${openrange.label} with variables: ${openrange.apl}")
       }
       else {
         // Example: the first branch's range is at l5 and its match is at l8. If labelless(l5, l8)
         // holds, the l8 range is kept.
         if(StringFct.labelless(openrange.label, matchingOpenrange.get.label)) {
           //Nimm weiteres Label aus dem else Zweig
           mergedOpenranges = matchingOpenrange.get :: mergedOpenranges
         }
         else {
           //Nimm weiteres Label aus dem if Zweig
           mergedOpenranges = openrange :: mergedOpenranges
         }
         // Removing the matched range stops it from pairing twice and leaves only unmatched ranges
         // for the report below.
         secondBranchOpenranges = secondBranchOpenranges.filter(openrange2 => openrange2 != matchingOpenrange.get)
       }
     })
     secondBranchOpenranges.foreach(openrange => {
       System.err.println(s"No matching call found in first branch for: ${openrange.proc} at label: ${openrange.label} with variables: ${openrange.apl}")
     })
    mergedOpenranges
    }

    // Assertions passing isStartingAfterLabel for the condition label lie inside their branch and
    // are kept. The others began before the if and end in a branch. A pair with the same assertion
    // and start label goes to createCorrectAssertionsForTwoBranches. An unpaired assertion is kept
    // when its branch's first label is less than the other branch's first label, and is otherwise
    // split into [start, condition label] and [its branch's first label, end].
    def mergeAssertionsEndingInBranches(newFirstBranchAssertions: List[LabelRangedAssertion], newSecondBranchAssertions: List[LabelRangedAssertion],
                                        conditionLabel: String, firstLabelFirstBranch: String, firstBranchSecondBranch: String,
                                        lastLabelFirstBranch: String, lastLabelSecondBranch: String): List[LabelRangedAssertion] = {
      // Paired assertions are removed from this var inside the first flatMap, so the second pass
      // only sees unpaired second-branch assertions.
      var secondBranchAssertions = newSecondBranchAssertions
      val mergedFirstBranchAssertions = newFirstBranchAssertions.flatMap(ifAssertion => {
        if(isStartingAfterLabel(ifAssertion, conditionLabel)) List(ifAssertion)
        else {
          val matchingAssertion = findMatchingAssertionWithSameStartLabel(ifAssertion, secondBranchAssertions)
          if(matchingAssertion.isEmpty) {
            if(StringFct.labelless(firstLabelFirstBranch, firstBranchSecondBranch)) List(ifAssertion)
            else createTwoCorrectAssertions(ifAssertion, conditionLabel, firstLabelFirstBranch)
          } else {
            secondBranchAssertions = secondBranchAssertions.filter(assertion => assertion != matchingAssertion.get)
            createCorrectAssertionsForTwoBranches(ifAssertion, matchingAssertion.get, firstLabelFirstBranch, firstBranchSecondBranch)
          }
        }
      })
      val mergedSecondBranchAssertions = secondBranchAssertions.flatMap(elseAssertion => {
        if(isStartingAfterLabel(elseAssertion, conditionLabel)) List(elseAssertion)
        else {
          if(StringFct.labelless(firstBranchSecondBranch, firstLabelFirstBranch)) List(elseAssertion)
          else createTwoCorrectAssertions(elseAssertion, conditionLabel, firstBranchSecondBranch)
        }
      })
      mergedFirstBranchAssertions ++ mergedSecondBranchAssertions
    }

    // Splits one range into two with the same typ and assertion. Example: the range [l2, l9] with
    // condition label l4 and branch label l7 gives [l2, l4] and [l7, l9], leaving out the labels
    // between l4 and l7.
    def createTwoCorrectAssertions(existingAssertion: LabelRangedAssertion, ifConditionLabel: String, firstBranchLabel: String): List[LabelRangedAssertion] = {
      val correctedFirstLabelRange = LabelRange(existingAssertion.labelRange.fromlabel, ifConditionLabel)
      val correctedFirstAssertion = new LabelRangedAssertion(existingAssertion.typ, existingAssertion.assertion, correctedFirstLabelRange)
      val correctedSecondLabelRange = LabelRange(firstBranchLabel, existingAssertion.labelRange.tolabel)
      val correctedSecondAssertion = new LabelRangedAssertion(existingAssertion.typ, existingAssertion.assertion, correctedSecondLabelRange)
      correctedFirstAssertion :: correctedSecondAssertion :: Nil
    }

    // Both branches closed the same assertion from the same start label. The assertion from the
    // branch whose first label is less by labelless is narrowed to start at that label, and the
    // other keeps its full range. Example: with first labels l5 and l8 and labelless(l8, l5)
    // false, the first branch's [l3, l6] becomes [l5, l6] and the second's [l3, l9] stays.
    def createCorrectAssertionsForTwoBranches(firstBranchAssertion: LabelRangedAssertion, secondBranchAssertion: LabelRangedAssertion,
                                              firstLabelFirstBranch: String, firstLabelSecondBranch: String): List[LabelRangedAssertion] = {
      if(StringFct.labelless(firstLabelSecondBranch, firstLabelFirstBranch)) {
        val correctedLabelRange = LabelRange(firstLabelSecondBranch, secondBranchAssertion.labelRange.tolabel)
        val correctedElseAssertion = new LabelRangedAssertion(secondBranchAssertion.typ, secondBranchAssertion.assertion, correctedLabelRange)
        firstBranchAssertion :: correctedElseAssertion :: Nil
      }
      else {
        val correctedLabelRange = LabelRange(firstLabelFirstBranch, firstBranchAssertion.labelRange.tolabel)
        val correctedIfAssertion = new LabelRangedAssertion(firstBranchAssertion.typ, firstBranchAssertion.assertion, correctedLabelRange)
        correctedIfAssertion :: secondBranchAssertion :: Nil
      }
    }

    // True when StringFct.labelless(label, fromlabel) holds. The branch merges use it to tell
    // assertions made inside a branch from those that began before it.
    def isStartingAfterLabel(assertion: LabelRangedAssertion, label: String): Boolean = {
      StringFct.labelless(label, assertion.labelRange.fromlabel)
    }

    // Only assertion and start label are compared, so typ and end label are ignored. The first
    // match in list order is returned.
    def findMatchingAssertionWithSameStartLabel(assertion: LabelRangedAssertion, assertions: List[LabelRangedAssertion]): Option[LabelRangedAssertion] = {
      assertions.find(matchingAssertion => matchingAssertion.assertion == assertion.assertion &&
        matchingAssertion.labelRange.fromlabel == assertion.labelRange.fromlabel)
    }

    // Picks the helper by substring of the unlock procedure's name, in the order mutex, owner,
    // reader-writer. The helper returns the new assertions and the ranges still open. Any other
    // name throws Typeerror.
    def createAssertion(proc: Proc, apl: Apl, openranges: List[Openrange], curlabel: String, labels: Set[String]): (List[LabelRangedAssertion], List[Openrange]) = {
      if(proc.procsym.name.contains("mutex_unlock#"))
        mutexAssertion.createAssertion(proc, apl, curlabel, openranges, labels)
      else if(proc.procsym.name.contains("release"))
        ownerAssertion.createAssertion(proc, apl, curlabel, openranges, labels)
      else if(rWLockUnLockCalls exists {proc.procsym.name.contains(_)})
        rWLockAssertion.createAssertion(proc, apl, curlabel, openranges, labels)
      else
        throw Typeerror("Not a valid unlock call")
    }
}
