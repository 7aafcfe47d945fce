/*
 * Derives label-ranged assertions for a procedure by walking its program tree. rec threads a tuple
 * of accumulated assertions, open assertion ranges, local variables and the current label through
 * each construct. The analyse helpers open new ranges from if and while conditions, choose guards
 * and let bindings. An open range becomes a finished LabelRangedAssertion when createAssertion
 * closes it: either where a let rebinds one of its variables or, for what is still open, at the
 * end of computeAssertions. If and choose analyse both branches from the same incoming state, then
 * merge the two assertion lists and the two open-range lists by matching equivalent expressions.
 * Open ranges are mutable: several helpers change their startLabel, correctStartLabel and maxLabel
 * in place, so every list holding that range sees the change.
 */
package kiv.dataasm.assertions

import kiv.dataasm._
import kiv.expr._
import kiv.prog._
import kiv.spec.LabelRange
import kiv.util.{Primitive, Typeerror}
import kiv.printer.Prettyprint._
import kiv.util.StringFct._
import kiv.dataasm.assertions.ValueAssertionUtils._

/**
 * Holds no state of its own; everything is passed in, and only the var fields of
 * OpenAssertionRange are changed. Throughout, labelless(a, b) serves as the test that label a lies
 * before label b.
 */
object ValueAssertions {

  /**
   * Entry point. It returns the existing assertions together with those found in decl.prog,
   * because rec keeps the incoming list as its accumulator and adds to it.
   */
  def computeAssertions(decl : Procdecl, ownerships : List[ExprOwnedBy], existingAssertions : List[LabelRangedAssertion], labels : Set[String], state : List[Xov]) : List[LabelRangedAssertion] = {
    // Value parameters always count as local. Var and out parameters count as local only when they
    // are not among the state variables, so a parameter that is also state is treated as global.
    val startingLocalVars = decl.fpl.fvalueparams ++ decl.fpl.fvarparams.filterNot(state.contains) ++ decl.fpl.foutparams.filterNot(state.contains)
    // The walk starts with no current label and no open ranges. Until a Labeled3 or labelled
    // Annotated node makes a label current, the label-dependent cases in rec add nothing.
    val (newAssertions, openAssertionRanges, localVars, lastLabel) = rec(decl.prog, None, List(), existingAssertions, startingLocalVars, ownerships, labels, state)
    // Ranges still open at the end are closed at the last label. When there is no current label
    // (e.g. after a choose), they are closed at the last label of the program.
    newAssertions ++ openAssertionRanges.flatMap(openAssertionRange => {
      // orElse falls back to the program's last label. toList turns a missing label into an empty
      // list, so when the program has no label at all the remaining ranges produce no assertions.
      lastLabel.orElse(AssertionUtils.getLastLabelOfProg(decl.prog)).toList.flatMap(endLabel => createAssertion(openAssertionRange, endLabel, labels))
    }
    )
  }

  //Closes the open assertion ranges affected by the let variables and reopens the unaffected ones after the let
  def createAssertionAndSecondOpenAssertionRange(openAssertionRanges: List[OpenAssertionRange], letLabel: String,
                                                 lastLetLabel: String, letVariables: List[Expr],  letProg: PExpr,
                                                 labels : Set[String]):
                                                (List[LabelRangedAssertion], List[OpenAssertionRange], List[OpenAssertionRange]) = {
    // Both vars are filled from inside the flatMap below; the flatMap result itself holds only the
    // ranges that stay open.
    var createdAssertions = List[LabelRangedAssertion]()
    var newOpenAsserionRangesAfterLet = List[OpenAssertionRange]()
    val remainingOpenAsserionRanges = openAssertionRanges.flatMap(openAssertionRange => {
      // A range is closed here only if its local or global variables include a let variable and it
      // has already started by the let. That means either its start label lies before the let
      // label, or its start is marked correct and the let label does not lie before it.
      if(!Primitive.disjoint_eq[Expr](openAssertionRange.localVars ++ openAssertionRange.globalVars, letVariables) &&
        (labelless(openAssertionRange.startLabel, letLabel) ||
          (openAssertionRange.correctStartLabel && !labelless(letLabel, openAssertionRange.startLabel))) ) {
        // The closed part ends at the let label itself.
        createdAssertions = createdAssertions ++ createAssertion(openAssertionRange, letLabel, labels)
        // A copy is reopened after the let only when the range has no upper bound or its maxLabel
        // does not lie before the let's last label. Ranges bounded to end before that point are
        // not revived.
        if(!openAssertionRange.maxLabel.isDefined || !labelless(openAssertionRange.maxLabel.get, lastLetLabel)) {
            // The copy is also skipped when the let body assigns any of the range's variables
            // other than the let variables, since the stated value need not hold after the body.
            if(!isAffectedByLetBody(openAssertionRange, letVariables, letProg)) {
              // The copy starts at the let's last label with correctStartLabel false and keeps the
              // original maxLabel. analyseLetProg adds these copies only after the body has been
              // walked, so they are not seen inside it.
              newOpenAsserionRangesAfterLet = List(new OpenAssertionRange(openAssertionRange.assertionExpression, openAssertionRange.globalVars,
                openAssertionRange.localVars, lastLetLabel, false, openAssertionRange.maxLabel)) ++ newOpenAsserionRangesAfterLet
            }
        }
        // An empty list removes the closed range from the ranges that continue into the let body.
        List()
      }
      else {
        // Ranges that mention no let variable, or have not started yet, continue unchanged into
        // the body.
        List(openAssertionRange)
      }
    }
    )
    (createdAssertions, remainingOpenAsserionRanges, newOpenAsserionRangesAfterLet)
  }

  /**
   * getModifiedVariables lists what the body assigns; the let variables are removed from that
   * list. Example: the body assigns x and the let variable y, and the range mentions y and z.
   * After removing y the changed list is just x, which is disjoint from y and z, so the result is
   * false.
   */
  def isAffectedByLetBody(openAssertionRange: OpenAssertionRange, letVariables: List[Expr], letProg : PExpr) : Boolean = {
    val changedVariables = AssertionUtils.getModifiedVariables(letProg)
    val changedVariablesWithoutLetvariables = changedVariables.filterNot(letVariables.contains(_))
    (!Primitive.disjoint_eq[Expr](openAssertionRange.localVars, changedVariablesWithoutLetvariables)
      || !Primitive.disjoint_eq[Expr](openAssertionRange.globalVars, changedVariablesWithoutLetvariables))
  }

  /**
   * Each range maps to a one-element list, so the result holds the same ranges in the same order.
   * Because the ranges are changed in place, callers may ignore the returned list.
   */
  def setNewMaxLabelForOpenAssertionRangesDependingOnVariables(openAssertionRanges : List[OpenAssertionRange], variables : List[Expr], letLabel : String, newMaxLabel : String) : List[OpenAssertionRange] = {
    openAssertionRanges.flatMap(openAssertionRange => {
      setNewMaxLabelForOpenAssertionRangeDependingOnVariables(openAssertionRange, variables, letLabel, newMaxLabel)
    })
  }

  /**
   * Lowers the range's maxLabel to newMaxLabel when one of the given variables is among its local
   * variables (global variables are not checked). Its start must also not lie before letLabel, and
   * must be either unconfirmed or after letLabel. Example: maxLabel Some(m) with labelless(n, m)
   * for newMaxLabel n gives Some(n); otherwise m is kept; with no maxLabel the result is Some(n).
   */
  def setNewMaxLabelForOpenAssertionRangeDependingOnVariables(openAssertionRange : OpenAssertionRange, variables : List[Expr], letLabel : String, newMaxLabel : String) : List[OpenAssertionRange] = {
      variables.foreach(letLocalVar => {
        if(openAssertionRange.localVars.contains(letLocalVar) && !labelless(openAssertionRange.startLabel, letLabel) &&
            (!openAssertionRange.correctStartLabel || labelless(letLabel, openAssertionRange.startLabel) ) ) {
            if(!openAssertionRange.maxLabel.isDefined){
              openAssertionRange.maxLabel = Some(newMaxLabel)
            }
            else{
              openAssertionRange.maxLabel =
                if(labelless(newMaxLabel, openAssertionRange.maxLabel.get)) Some(newMaxLabel) else openAssertionRange.maxLabel
            }
            // This return leaves the whole method, not just the lambda, so checking stops at the
            // first matching variable; further matches would only apply the same bound again.
            return List(openAssertionRange)
          }
        }
      )
    // Reached when no variable matched; the range is returned unchanged.
    List(openAssertionRange)
  }

  /**
   * Both input lists already contain the assertions that existed before the branching, since each
   * branch was analysed from the same accumulator. Every Option must be Some: a None makes get
   * throw NoSuchElementException, which the handler in rec catches and reports.
   */
  def mergeAssertionsForTwoBranches(firstBranchAssertions : List[LabelRangedAssertion], secondBranchAssertions : List[LabelRangedAssertion],
                                    lastLabelFirstBranch : Option[String], lastLabelSecondBranch : Option[String], conditionLabel : Option[String],
                                    firstLabelFirstBranch : Option[String], firstLabelSecondBranch : Option[String]): List[LabelRangedAssertion] = {
    // The first-branch pass keeps all non-merged assertions and consumes the second-branch
    // assertions it pairs with; the unpaired rest go to mergeSecondBranchAssertions.
    val (mergedIfAssertions, remainingElseAssertions) = mergeAssertionsForFirstBranch(firstBranchAssertions, secondBranchAssertions,
      conditionLabel.get, firstLabelFirstBranch.get, firstLabelSecondBranch.get, lastLabelFirstBranch.get, lastLabelSecondBranch.get)
    return mergedIfAssertions ++ mergeSecondBranchAssertions(remainingElseAssertions, conditionLabel.get,
      firstLabelFirstBranch.get, firstLabelSecondBranch.get, lastLabelFirstBranch.get, lastLabelSecondBranch.get)
  }

  def mergeAssertionsForFirstBranch(firstBranchAssertions : List[LabelRangedAssertion], secondBranchAssertions : List[LabelRangedAssertion],
                                    conditionLabel : String, firstLabelFirstBranch : String, firstLabelSecondBranch : String,
                                    lastLabelFirstBranch : String, lastLabelSecondBranch: String)  : (List[LabelRangedAssertion], List[LabelRangedAssertion]) = {
    // Paired second-branch assertions are removed as they are matched, so each one is used at most
    // once.
    var remainingAssertionsSecondBranch = secondBranchAssertions
    val mergedAssertions = firstBranchAssertions.flatMap(firstBranchAssertion => {
      if (isValueAssertion(firstBranchAssertion)) {
        //TODO what about start at if label and ending at if label
        if (!isStartingAfterLabel(firstBranchAssertion, conditionLabel) &&
          isEndingInLabelRange(firstBranchAssertion, conditionLabel, lastLabelFirstBranch)) {
          val matchingElseAssertion = getMatchingSecondBranchValueAssertion(firstBranchAssertion, remainingAssertionsSecondBranch)
          if (matchingElseAssertion.isEmpty) {
            // With no counterpart in the other branch, the assertion is split around the branch by
            // mergeAssertionWithNoMatchingAssertion.
            mergeAssertionWithNoMatchingAssertion(firstBranchAssertion, conditionLabel, firstLabelFirstBranch, firstLabelSecondBranch)
          }
          else {
            // filterNot with == removes every element equal to the match, not only the first one.
            remainingAssertionsSecondBranch = remainingAssertionsSecondBranch.filterNot(elseAssertion => {
              elseAssertion == matchingElseAssertion.get
            }
            )
            mergeAssertionWithMatchingAssertion(firstBranchAssertion, matchingElseAssertion.get, firstLabelFirstBranch, firstLabelSecondBranch)
          }
        }
        else {
          List(firstBranchAssertion)
        }
      }
      else {
        List(firstBranchAssertion)
      }
    }
    )

    (mergedAssertions, remainingAssertionsSecondBranch)
  }

  /**
   * Serves both branches: the first label argument is the own branch, the second the other branch.
   * If the own branch starts before the other, the assertion is kept whole. Otherwise it is cut
   * into the part up to the condition label plus a part from the own branch's first label to the
   * original end, skipping the other branch. Example: range a..t, condition c, own branch starting
   * at f after the other branch's o: result a..c and f..t.
   */
  def mergeAssertionWithNoMatchingAssertion(assertion : LabelRangedAssertion, conditionLabel : String,
                                                    firstLabelFirstBranch : String, firstLabelSecondBranch : String) : List[LabelRangedAssertion] = {

    if(labelless(firstLabelFirstBranch, firstLabelSecondBranch)) {
      return List(assertion)
    }
    val newFirstBranchAssertion : List[LabelRangedAssertion] = createSecondValueAssertion(assertion, firstLabelFirstBranch)
    val labelRange = LabelRange(assertion.labelRange.fromlabel, conditionLabel)
    // The part before the branching is created as an EQUAL assertion; only value assertions are
    // passed here.
    return List(new LabelRangedAssertion(LockTyp.EQUAL, assertion.assertion, labelRange)) ++ newFirstBranchAssertion
  }

  /**
   * An equivalent assertion exists in both branches. The one from the branch that starts first is
   * kept as it is; the other is copied to start at its own branch's first label and keep its
   * original end.
   */
  def mergeAssertionWithMatchingAssertion(firstBranchAssertion : LabelRangedAssertion, secondBranchAssertion : LabelRangedAssertion,
                                          firstLabelFirstBranch : String, firstLabelSecondBranch : String) : List[LabelRangedAssertion] = {
    if(labelless(firstLabelFirstBranch, firstLabelSecondBranch)) {
      return List(firstBranchAssertion) ++ createSecondValueAssertion(secondBranchAssertion, firstLabelSecondBranch)
    }
    return List(secondBranchAssertion) ++ createSecondValueAssertion(firstBranchAssertion, firstLabelFirstBranch)
  }

  /**
   * Receives the second-branch assertions not paired above and keeps only value assertions ending
   * strictly inside the second branch. Everything else is dropped, including the copies of
   * assertions that existed before the branching, which the first-branch pass already kept.
   */
  def mergeSecondBranchAssertions(remainingSecondBranchAssertions : List[LabelRangedAssertion], conditionLabel : String,
                                  firstLabelFirstBranch : String, firstLabelSecondBranch : String, lastLabelFirstBranch : String,
                                  lastLabelSecondBranch: String) : List[LabelRangedAssertion] = {
    remainingSecondBranchAssertions.flatMap(secondBranchAssertion => {
      if(isValueAssertion(secondBranchAssertion) && isEndingInLabelRange(secondBranchAssertion, conditionLabel, lastLabelSecondBranch)) {
        // Assertions starting after the condition label belong entirely to this branch and are
        // kept; earlier-starting ones are split with the branch roles swapped.
        if(isStartingAfterLabel(secondBranchAssertion, conditionLabel)) List(secondBranchAssertion)
        else mergeAssertionWithNoMatchingAssertion(secondBranchAssertion, conditionLabel, firstLabelSecondBranch, firstLabelFirstBranch)
      }
      else List()
    }
    )
  }

  /**
   * True when the assertion's fromlabel lies after startLabel in the labelless order; a fromlabel
   * equal to startLabel does not count.
   */
  def isStartingAfterLabel(assertion: LabelRangedAssertion, startLabel : String) : Boolean = {
    labelless(startLabel, assertion.labelRange.fromlabel)
  }

  /**
   * Both bounds are exclusive in the labelless sense, so an assertion ending exactly at startLabel
   * or lastLabel is not in range.
   */
  def isEndingInLabelRange(assertion: LabelRangedAssertion, startLabel : String, lastLabel : String) : Boolean = {
    labelless(startLabel, assertion.labelRange.tolabel) && labelless(assertion.labelRange.tolabel, lastLabel)
  }

  def isValueAssertion(assertion : LabelRangedAssertion) : Boolean = {
    assertion.typ == LockTyp.EQUAL
  }

  /**
   * Returns the first EQUAL assertion whose expression is equivalent under isEqualAssignment, or
   * None.
   */
  def getMatchingSecondBranchValueAssertion(assertion : LabelRangedAssertion, secondBranchAssertions : List[LabelRangedAssertion]) : Option[LabelRangedAssertion] = {
    secondBranchAssertions.find(secondBranchAssertion =>
      secondBranchAssertion.typ == LockTyp.EQUAL && isEqualAssignment(assertion.assertion, secondBranchAssertion.assertion))

  }

  /**
   * Keeps the expression and tolabel and replaces fromlabel; the result is always EQUAL, whatever
   * the input's type.
   */
  def createSecondValueAssertion(assertion : LabelRangedAssertion, fromLabel : String): List[LabelRangedAssertion] = {
    val labelRange = LabelRange(fromLabel, assertion.labelRange.tolabel)
    List(new LabelRangedAssertion(LockTyp.EQUAL, assertion.assertion, labelRange))
  }

  /**
   * Compares two expressions, counting an equation or negated equation equal to the same one with
   * its sides swapped. Example: x = y matches y = x, and ¬(x = y) matches ¬(y = x). x = y never
   * matches ¬(x = y), and any other pair is compared with ==.
   */
  def isEqualAssignment(expression1: Expr, expression2: Expr): Boolean = {
    if(isEqualAp(expression1, expression2)){
      // Both are applications of an equality operator, so the first two termlist entries are the
      // two sides.
      if(expression1.termlist(0) == expression2.termlist(0) && expression1.termlist(1) == expression2.termlist(1)) true
      else if(expression1.termlist(1) == expression2.termlist(0) && expression1.termlist(0) == expression2.termlist(1)) true
      else false
    } else if(isNegEqualAp(expression1, expression2)){
      // Unwraps the negations to reach the equations inside; isNegEqualAp has already checked that
      // both inner expressions are equations.
      val eq1 = expression1.termlist(0)
      val eq2 = expression2.termlist(0)
      if(eq1.termlist(0) == eq2.termlist(0) && eq1.termlist(1) == eq2.termlist(1)) true
      else if(eq1.termlist(1) == eq2.termlist(0) && eq1.termlist(0) == eq2.termlist(1)) true
      else false
    }
    else{
      expression1 == expression2
    }
  }

  /**
   * True only if both are applications whose function is an equality operator.
   */
  def isEqualAp(eq1 : Expr, eq2 : Expr) : Boolean = {
    eq1.app && eq2.app && eq1.fct.eqopp && eq2.fct.eqopp
  }

  /**
   * True only if both are negations of equations.
   */
  def isNegEqualAp(eq1 : Expr, eq2 : Expr) : Boolean = {
    eq1.negp && eq2.negp && isEqualAp(eq1.termlist(0), eq2.termlist(0))
  }

  /**
   * Open-range counterpart of mergeAssertionsForTwoBranches, with the same need for every Option
   * to be Some. Ranges open before the branching reach both input lists.
   */
  def mergeTwoBranchesOpenAssertionRanges(firstBranchOpenAssertionRange : List[OpenAssertionRange], secondBranchOpenAssertionRange : List[OpenAssertionRange],
                                          lastLabelFirstBranch : Option[String], lastLabelSecondBranch : Option[String], conditionLabel : Option[String],
                                          firstLabelFirstBranch : Option[String], firstLabelSecondBranch : Option[String]): List[OpenAssertionRange] = {
    val (mergedFirstBranchOpenAssertionRanges, remainingSecondBranchOpenAssertionRanges) =
      mergeFirstBranchOpenAssertionRanges(firstBranchOpenAssertionRange, secondBranchOpenAssertionRange, conditionLabel.get,
        firstLabelFirstBranch.get, firstLabelSecondBranch.get, lastLabelFirstBranch.get, lastLabelSecondBranch.get)
    return mergedFirstBranchOpenAssertionRanges ++ mergeSecondBranchOpenAssertionRanges(
      remainingSecondBranchOpenAssertionRanges, conditionLabel.get, firstLabelFirstBranch.get, firstLabelSecondBranch.get,
      lastLabelFirstBranch.get, lastLabelSecondBranch.get)
  }

  /**
   * Each first-branch range falls into one of three cases: started in the branch and reaching past
   * its end, started in the branch and ending inside it, or carried in from before. Paired
   * second-branch ranges leave the remaining list, as in the assertion merge.
   */
  def mergeFirstBranchOpenAssertionRanges(firstBranchOpenAssertionRanges : List[OpenAssertionRange],
                                          secondBranchOpenAssertionRanges : List[OpenAssertionRange],
                                          conditionLabel : String, firstLabelFirstBranch : String, firstLabelSecondBranch : String,
                                          lastLabelFirstBranch : String, lastLabelSecondBranch : String) : (List[OpenAssertionRange], List[OpenAssertionRange]) = {
    var remainingSecondBranchOpenAssertionRanges : List[OpenAssertionRange] = secondBranchOpenAssertionRanges
    val mergedFirstBranchOpenAssertionRanges = firstBranchOpenAssertionRanges.flatMap(firstBranchOpenAssertionRange => {
      // The third case below catches every range that isNewOpenAssertionRange does not count as
      // started in this branch.
      if(isNewOpenAssertionRange(firstBranchOpenAssertionRange, conditionLabel, firstLabelFirstBranch) && !isEndingBeforeLabel(firstBranchOpenAssertionRange, lastLabelFirstBranch)){
        val (mergedOpenAssertionRanges, newRemainingSecondBranchOpenAssertionRanges) =
          mergeNewOpenAssertionRangeEndingAfterTheBranches(firstBranchOpenAssertionRange, remainingSecondBranchOpenAssertionRanges,
          lastLabelFirstBranch, lastLabelSecondBranch)
        remainingSecondBranchOpenAssertionRanges = newRemainingSecondBranchOpenAssertionRanges
        mergedOpenAssertionRanges
      } else if(isNewOpenAssertionRange(firstBranchOpenAssertionRange, conditionLabel, firstLabelFirstBranch) && isEndingBeforeLabel(firstBranchOpenAssertionRange, lastLabelFirstBranch)) {
        // A range that starts and ends inside this branch concerns only this branch and is kept
        // unchanged.
        List(firstBranchOpenAssertionRange)
      } else {
          val (mergedOpenAssertionRanges, newRemainingSecondBranchOpenAssertionRanges) =
            mergeOldFirstBranchOpenAssertionRange(firstBranchOpenAssertionRange, remainingSecondBranchOpenAssertionRanges,
            firstLabelFirstBranch, firstLabelSecondBranch, lastLabelFirstBranch, lastLabelSecondBranch)
          remainingSecondBranchOpenAssertionRanges = newRemainingSecondBranchOpenAssertionRanges
          mergedOpenAssertionRanges
      }
    }
    )
    (mergedFirstBranchOpenAssertionRanges, remainingSecondBranchOpenAssertionRanges)
  }

  /**
   * Handles the second-branch ranges left unpaired. The drop test reads (!correctStartLabel &&
   * start not before the branch end) || start after the branch end. Such ranges start too late to
   * hold anywhere and are removed.
   */
  def mergeSecondBranchOpenAssertionRanges(remainingSecondBranchOpenAssertionRanges : List[OpenAssertionRange], conditionLabel : String,
                                                     firstLabelFirstBranch : String, firstLabelSecondBranch : String, lastLabelFirstBranch : String,
                                                     lastLabelSecondBranch: String) : List[OpenAssertionRange] = {
    remainingSecondBranchOpenAssertionRanges.flatMap(secondBranchOpenAssertionRanges => {
      if(isNewOpenAssertionRange(secondBranchOpenAssertionRanges, conditionLabel, firstLabelSecondBranch) &&
         !isEndingBeforeLabel(secondBranchOpenAssertionRanges, lastLabelSecondBranch)){
        if(!secondBranchOpenAssertionRanges.correctStartLabel && !labelless(secondBranchOpenAssertionRanges.startLabel, lastLabelSecondBranch) ||
          labelless(lastLabelSecondBranch, secondBranchOpenAssertionRanges.startLabel)) {
          List()
        } else {
          // Any other new range reaching past the branch end is bounded by the branch's last
          // label, since its condition holds only on this path.
          secondBranchOpenAssertionRanges.maxLabel = Some(lastLabelSecondBranch)
          List(secondBranchOpenAssertionRanges)
        }
      }
      else if(isNewOpenAssertionRange(secondBranchOpenAssertionRanges, conditionLabel, firstLabelSecondBranch) &&
              isEndingBeforeLabel(secondBranchOpenAssertionRanges, lastLabelSecondBranch)){
        // New ranges ending inside the branch are kept unchanged.
        List(secondBranchOpenAssertionRanges)
      } else {
        //we assume that startLabel and correctStartLabel were set correctly in firstBranch
        if(labelless(firstLabelFirstBranch, firstLabelSecondBranch)) {
          // The start is changed in place, so when the first branch comes first the range counts
          // only from the second branch on.
          secondBranchOpenAssertionRanges.startLabel = firstLabelSecondBranch
        }
        // maxLabel is lowered to the branch end when missing or later, never raised. Example:
        // maxLabel Some(m) with the branch end e before m gives Some(e); an m already before e is
        // kept.
        if(!secondBranchOpenAssertionRanges.maxLabel.isDefined || labelless(lastLabelSecondBranch, secondBranchOpenAssertionRanges.maxLabel.get)) {
          secondBranchOpenAssertionRanges.maxLabel = Some(lastLabelSecondBranch)
        }
        List(secondBranchOpenAssertionRanges)
      }
    }
    )
  }

  /**
   * Merges a range opened in the first branch that reaches past its end. Without a counterpart it
   * is dropped or bounded by the same test as in mergeSecondBranchOpenAssertionRanges. With a
   * counterpart, the range from the branch whose last label comes later is kept whole, and the
   * other becomes a copy bounded by its own branch's last label. The counterpart leaves the
   * remaining list either way.
   */
  def mergeNewOpenAssertionRangeEndingAfterTheBranches(firstBranchOpenAssertionRange: OpenAssertionRange,
                                                       remainingSecondBranchOpenAssertionRanges : List[OpenAssertionRange],
                                                       lastLabelFirstBranch : String,
                                                       lastLabelSecondBranch : String): (List[OpenAssertionRange], List[OpenAssertionRange]) = {
    val matchingSecondBranchOpenAssertionRange = getMatchingSecondBranchOpenAssertionRange(firstBranchOpenAssertionRange, remainingSecondBranchOpenAssertionRanges)
    if(matchingSecondBranchOpenAssertionRange.isEmpty) {
      if(!firstBranchOpenAssertionRange.correctStartLabel && !labelless(firstBranchOpenAssertionRange.startLabel, lastLabelFirstBranch) ||
         labelless(lastLabelFirstBranch, firstBranchOpenAssertionRange.startLabel)) {
        (List(), remainingSecondBranchOpenAssertionRanges)
      }
      else {
        firstBranchOpenAssertionRange.maxLabel = Some(lastLabelFirstBranch)
        (List(firstBranchOpenAssertionRange), remainingSecondBranchOpenAssertionRanges)
      }
    } else if(labelless(lastLabelFirstBranch, lastLabelSecondBranch)) {
      (List(matchingSecondBranchOpenAssertionRange.get) ++ List(createSecondOpenAssertionRange(firstBranchOpenAssertionRange, lastLabelFirstBranch)),
        remainingSecondBranchOpenAssertionRanges.filterNot(elseAssertion => elseAssertion == matchingSecondBranchOpenAssertionRange.get))
    } else {
      (List(firstBranchOpenAssertionRange) ++ List(createSecondOpenAssertionRange(matchingSecondBranchOpenAssertionRange.get, lastLabelSecondBranch)),
        remainingSecondBranchOpenAssertionRanges.filterNot(elseAssertion => elseAssertion == matchingSecondBranchOpenAssertionRange.get))
    }
  }

  /**
   * Merges a range carried in from before the branching. If the second branch still holds an
   * equivalent range, the first-branch one is kept unchanged and the counterpart dropped.
   * Otherwise the range is limited to the first branch: its start moves to that branch's first
   * label and its maxLabel is lowered to that branch's last label.
   */
  def mergeOldFirstBranchOpenAssertionRange(firstBranchOpenAssertionRange : OpenAssertionRange,
                                            remainingSecondBranchOpenAssertionRange : List[OpenAssertionRange],
                                            firstLabelFirstBranch : String, firstLabelSecondBranch : String,
                                            lastLabelFirstBranch : String, lastLabelSecondBranch: String):
                                            (List[OpenAssertionRange], List[OpenAssertionRange]) = {
    val matchingSecondBranchOpenAssertionRange = getMatchingSecondBranchOpenAssertionRange(
      firstBranchOpenAssertionRange, remainingSecondBranchOpenAssertionRange)
    if(!matchingSecondBranchOpenAssertionRange.isEmpty) {
      (List(firstBranchOpenAssertionRange), remainingSecondBranchOpenAssertionRange.filterNot(elseAssertion => elseAssertion == matchingSecondBranchOpenAssertionRange.get))
    } else {
      if(labelless(firstLabelSecondBranch, firstLabelFirstBranch)){
        firstBranchOpenAssertionRange.startLabel = firstLabelFirstBranch
        // correctStartLabel is set when the second branch comes first; the start label itself is
        // set in every case on the following line.
        firstBranchOpenAssertionRange.correctStartLabel = true
      }
      firstBranchOpenAssertionRange.startLabel = firstLabelFirstBranch
      if(!firstBranchOpenAssertionRange.maxLabel.isDefined || labelless(lastLabelFirstBranch, firstBranchOpenAssertionRange.maxLabel.get)) {
        firstBranchOpenAssertionRange.maxLabel = Some(lastLabelFirstBranch)
        // Lowering maxLabel also marks the start as correct, so later isNewOpenAssertionRange
        // checks compare against startLabel rather than the condition label.
        firstBranchOpenAssertionRange.correctStartLabel = true
      }
      (List(firstBranchOpenAssertionRange), remainingSecondBranchOpenAssertionRange)
    }
  }

  /**
   * Used when only one branch has labels. Ranges contained in existingOpenAssertionRanges and
   * ranges ending inside the branch are kept. Ranges starting at or after the branch end, by the
   * same test as the two-branch merges, are dropped. The rest are bounded by lastBranchLabel in
   * place.
   */
  def correctSingleOpenAssertionRange(newOpenAssertionRanges : List[OpenAssertionRange], existingOpenAssertionRanges : List[OpenAssertionRange],
                                      lastBranchLabel : String): List[OpenAssertionRange] = {
    newOpenAssertionRanges.flatMap(newOpenAssertionRange => {
      if(existingOpenAssertionRanges.contains(newOpenAssertionRange)) List(newOpenAssertionRange)
      else if(isEndingBeforeLabel(newOpenAssertionRange, lastBranchLabel)) List(newOpenAssertionRange)
      else if(!newOpenAssertionRange.correctStartLabel && !labelless(newOpenAssertionRange.startLabel, lastBranchLabel) ||
              labelless(lastBranchLabel, newOpenAssertionRange.startLabel)) List()
      else  {
        newOpenAssertionRange.maxLabel = Some(lastBranchLabel)
        List(newOpenAssertionRange)
      }
    })
  }

  /**
   * True when the range has a maxLabel and the branch's last label does not lie before it, so the
   * range ends no later than the branch. A range without maxLabel never counts as ending before.
   */
  def isEndingBeforeLabel(openAssertionRange: OpenAssertionRange, lastLabelOfBranch : String) : Boolean = {
    if(openAssertionRange.maxLabel.isDefined) {
      !labelless(lastLabelOfBranch, openAssertionRange.maxLabel.get)
    }
    else false
  }

  /**
   * Copies a range and bounds the copy by the earlier of its maxLabel and lastLabel; the original
   * is not modified. Example: maxLabel Some(m) with labelless(m, l) gives Some(m); otherwise,
   * including m equal to l, Some(l).
   */
  def createSecondOpenAssertionRange(openAssertionRange: OpenAssertionRange, lastLabel : String) : OpenAssertionRange = {
    var newMaxLabel : Option[String] = Some(lastLabel)
    if(openAssertionRange.maxLabel.isDefined) {
      newMaxLabel = if(labelless(openAssertionRange.maxLabel.get, lastLabel)) openAssertionRange.maxLabel else Some(lastLabel)
    }
    new OpenAssertionRange(openAssertionRange.assertionExpression, openAssertionRange.globalVars, openAssertionRange.localVars, openAssertionRange.startLabel,
      openAssertionRange.correctStartLabel, newMaxLabel)
  }

  /**
   * Pairs ranges by isEqualAssignment on their expressions only; labels and variable lists are not
   * compared.
   */
  def getMatchingSecondBranchOpenAssertionRange(firstBranchOpenAssertionRange: OpenAssertionRange, secondBranchOpenAssertionRanges : List[OpenAssertionRange]) : Option[OpenAssertionRange]  = {
    secondBranchOpenAssertionRanges.find(secondBranchOpenAssertionRange =>
      isEqualAssignment(firstBranchOpenAssertionRange.assertionExpression, secondBranchOpenAssertionRange.assertionExpression))
  }

  /**
   * With a confirmed start, the range is new when its start does not lie before the branch's first
   * label. Otherwise it is new when its start lies after the condition label.
   */
  def isNewOpenAssertionRange(openAssertionRange: OpenAssertionRange, conditionLabel: String, startLabelOfBranch : String): Boolean = {
    if(openAssertionRange.correctStartLabel){
      !labelless(openAssertionRange.startLabel, startLabelOfBranch)
    }
    else {
      labelless(conditionLabel, openAssertionRange.startLabel)
    }
  }

  /**
   * Walks prog and returns the updated accumulated assertions, open ranges, local variables and
   * the label current at the end. Most constructs are analysed only when a label is current;
   * without one they are passed over or only their body is walked. A Typeerror or other Exception
   * is reported on stderr and the input state is returned.
   */
  private def rec(prog : PExpr, label : Option[String], openAssertionRanges : List[OpenAssertionRange], assertions : List[LabelRangedAssertion],
                  localVars : List[Expr], ownerships : List[ExprOwnedBy], labels : Set[String], state : List[Xov]) : (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr], Option[String]) = {
    try{
      prog match  {
        case Comp(alpha, beta) => {
          // Sequential composition: beta starts from alpha's results, including the label reached
          // at alpha's end.
          val (newAssertions, newOpenAssertionRanges, newLocalVars, newLabel) = rec(alpha, label, openAssertionRanges,
            assertions, localVars, ownerships, labels, state)
          rec(beta, newLabel, newOpenAssertionRanges, newAssertions, newLocalVars, ownerships, labels, state)
        }

        case If(bxp, ifProg, elseProg) if label.isDefined => analyseIfProg(bxp, ifProg, elseProg, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        // Without a current label the whole conditional, including any labels inside it, is
        // skipped.
        case If(bxp, ifProg, elseProg) => (assertions, openAssertionRanges, localVars, label)
        case Itlif(bxp, ifProg, elseProg) if label.isDefined => analyseIfProg(bxp, ifProg, elseProg, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Itlif(bxp, ifProg, elseProg) => (assertions, openAssertionRanges, localVars, label)

        case Bcall(_, apl, _) if label.isDefined => {
          // analyseCall's assertions are put in front of the accumulated list; the current label
          // stays the same.
          val (newAssertions, newOpenAssertionRanges) = analyseCall(apl, openAssertionRanges, ownerships, label.get, labels)
          (newAssertions ++ assertions, newOpenAssertionRanges, localVars, label)
        }
        case Bcall(_, apl, _) => (assertions, openAssertionRanges, localVars, label)

        case Call(_, apl) if label.isDefined => {
          val (newAssertions, newOpenAssertionRanges) = analyseCall(apl, openAssertionRanges, ownerships, label.get, labels)
          (newAssertions ++ assertions, newOpenAssertionRanges, localVars, label)
        }
        case Call(_, apl) => (assertions, openAssertionRanges, localVars, label)

        case While(bxp, alpha) if label.isDefined => analyseWhileProg(bxp, alpha, label.get, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        // Without a label the loop body is still walked, so a label inside it can start the
        // analysis.
        case While(bxp, alpha) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        case Itlwhile(bxp, alpha)  if label.isDefined => analyseWhileProg(bxp, alpha, label.get, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Itlwhile(bxp, alpha) =>  rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        case Let(vdl, alpha)  if label.isDefined => analyseLetProg(vdl, alpha, label.get, openAssertionRanges, assertions, localVars, ownerships, state, labels)
        case Let(vdl, alpha) =>  rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        case Itllet(vdl, alpha)  if label.isDefined => analyseLetProg(vdl, alpha, label.get, openAssertionRanges, assertions, localVars, ownerships, state, labels)
        case Itllet(vdl, alpha) =>  rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        case Parasg1(alpha) if label.isDefined => {
          // analyseAssignments returns only the new assertions; they are prepended to the
          // accumulator here.
          val(newAssertions, newOpenAssertionRanges, newLocalVars) = analyseAssignments(alpha, assertions, ownerships, localVars, openAssertionRanges, label.get, state, labels)
          (newAssertions ++ assertions, newOpenAssertionRanges, newLocalVars, label)
        }

        case Parasg1(alpha) => (assertions, openAssertionRanges, localVars, label)

        case Choose(choosevl, bxp, alpha, beta) if label.isDefined => analyseChooseProg(choosevl, bxp, alpha, beta, label.get, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Itlchoose(choosevl, bxp, alpha, beta) if label.isDefined => analyseChooseProg(choosevl, bxp, alpha, beta, label.get, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        // Unlabelled choose constructs are skipped entirely, like unlabelled conditionals.
        case Choose(choosevl, bxp, alpha, beta) => (assertions, openAssertionRanges, localVars, label)
        case Itlchoose(choosevl, bxp, alpha, beta)  => (assertions, openAssertionRanges, localVars, label)

        // Only the protected part is walked; catchAlpha is not analysed.
        case TryCatch(alpha, catchAlpha) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        case Annotated(optLabel, _, _, optAlpha) => {
          // An annotation label replaces the current label for its body; with no body, that label
          // becomes current for what follows.
          if(optLabel.isDefined && optAlpha.isDefined) rec(optAlpha.get, optLabel, openAssertionRanges, assertions, localVars, ownerships, labels, state)
          else if(optAlpha.isDefined) rec(optAlpha.get, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
          else if(optLabel.isDefined) (assertions, openAssertionRanges, localVars, optLabel)
          else (assertions, openAssertionRanges, localVars, label)
        }

        case Atomic(_, _, alpha) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Labeled3(l, _, _, _, optAlpha) => {
          // The statement's own label becomes current, so everything after it is attributed to l
          // until another label appears.
          if(optAlpha.isDefined) rec(optAlpha.get, Some(l), openAssertionRanges, assertions, localVars, ownerships, labels, state)
          else (assertions, openAssertionRanges, localVars, Some(l))
        }
        case When(alpha) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Loop(alpha, _) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)
        case Pstar(alpha) => rec(alpha, label, openAssertionRanges, assertions, localVars, ownerships, labels, state)

        // These constructs change no tracked state.
        case ReturnProg(_, _) => (assertions, openAssertionRanges, localVars, label)
        case Throw0(t, i) => (assertions, openAssertionRanges, localVars, label)
        case Pblocked => (assertions, openAssertionRanges, localVars, label)
        case Skip => (assertions, openAssertionRanges, localVars, label)
        case Abort => (assertions, openAssertionRanges, localVars, label)
        case Forall(xl, f, alpha, _) => (assertions, openAssertionRanges, localVars, label)
        case Precall(_, _) => (assertions, openAssertionRanges, localVars, label)
        case Await(_) => (assertions, openAssertionRanges, localVars, label)

        // Parallel constructs and expression programs are rejected; the handler below catches the
        // Typeerror, so the analysis carries on after a message.
        case Por(alpha, beta) => throw Typeerror("Unsupported Prog Por at ValueAssertionUtils")
        case IntPar(_, _, _, _, _, _) => throw Typeerror("Unsupported Prog IntPar at ValueAssertionUtils")
        case Spar(alpha, beta) => throw Typeerror("Unsupported Prog Spar at ValueAssertionUtils")
        case Apar(alpha, beta) => throw Typeerror("Unsupported Prog Apar at ValueAssertionUtils")
        case Rpar(alpha, beta) => throw Typeerror("Unsupported Prog Rpar at ValueAssertionUtils")
        case Exprprog(e) => throw Typeerror("Unsupported Prog Exprprog at ValueAssertionUtils")
        case Itlpor(alpha, beta) => throw Typeerror("Unsupported Prog Itlpor at ValueAssertionUtils")
      }

    }
    catch {
      // Each nested rec has its own handler, so a failure discards only the work of the failing
      // sub-program. In a composition where beta fails, the state after alpha is kept.
      case error : Typeerror => {
        System.err.println("Analysing the prog at label: " + label + " failed, generated assertions could be wrong")
        System.err.println(error.toString)
        System.err.println()
        (assertions, openAssertionRanges, localVars, label)
      }
      case error : Exception => {
        System.err.println("Analysing the prog at label: " + label + " failed, generated assertions could be wrong")
        System.err.println(error.getMessage)
        System.err.println()
        (assertions, openAssertionRanges, localVars, label)
      }
    }
  }

  /**
   * Opens a range for bxp at the then-branch's first label and one for its negation at the
   * else-branch's first label. Each branch is analysed from the same incoming state, then the
   * results are merged. Branch-local variables are discarded: oldLocalVars is returned in every
   * case.
   */
  private def analyseIfProg(bxp : PExpr, ifProg : PExpr, elseProg : PExpr, label: Option[String],
                            oldOpenAssertionRanges: List[OpenAssertionRange], oldAssertions : List[LabelRangedAssertion],
                            oldLocalVars : List[Expr], ownerships : List[ExprOwnedBy], labels : Set[String], state : List[Xov]) :
                              (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr], Option[String]) = {
    // The first and last labels of each branch decide which of the four cases applies.
    val endLabelIf = AssertionUtils.getLastLabelOfProg(ifProg)
    val endLabelElse = AssertionUtils.getLastLabelOfProg(elseProg)
    val firstIfLabel = AssertionUtils.getFirstLabelOfProg(ifProg)
    val firstElseLabel = AssertionUtils.getFirstLabelOfProg(elseProg)

    if(firstIfLabel.isDefined && firstElseLabel.isDefined) {
      val newIfOpenAssertionRange = createOpenAssertionRange(bxp, List(), bxp.vars,  oldAssertions, ownerships, oldLocalVars,  firstIfLabel.get, endLabelIf, true)
      // The negation needs an Expr; a non-expression condition raises Typeerror, which rec
      // reports.
      if(!bxp.exprp) throw Typeerror(xformat("Error in DataASM Assertions: non-expr bxp in analyseIfProg: ~A", bxp));
      val negBxp = Exprfuns.mkneg(bxp.toExpr)
      val newElseOpenAssertionRange = createOpenAssertionRange(negBxp, List(), bxp.vars, oldAssertions, ownerships, oldLocalVars,  firstElseLabel.get, endLabelElse, true)

      val (newIfAssertions, newComputedIfOpenAssertionRange, newIfLocalVars, endIfLabel) =
         // Each branch sees the old ranges plus only its own condition range, so the
         // then-condition does not carry into the else-branch.
         rec(ifProg, label, oldOpenAssertionRanges ++ newIfOpenAssertionRange, oldAssertions, oldLocalVars, ownerships,  labels,  state)

      val (newElseAssertions, newComputedElseOpenAssertionRange, newElseLocalVars, endElseLabel) =
        rec(elseProg, label, oldOpenAssertionRanges ++ newElseOpenAssertionRange, oldAssertions, oldLocalVars, ownerships,  labels,  state)

      val newAssertions = mergeAssertionsForTwoBranches(newIfAssertions, newElseAssertions, endLabelIf, endLabelElse, label, firstIfLabel, firstElseLabel)

      val mergedOpenAssertionRanges = mergeTwoBranchesOpenAssertionRanges(newComputedIfOpenAssertionRange, newComputedElseOpenAssertionRange,
        endLabelIf, endLabelElse, label, firstIfLabel, firstElseLabel)

      // The label current after the conditional is the later of the two branch end labels.
      // Example: if labelless(endIf, endElse) holds, analysis continues from endElse.
      return (newAssertions, mergedOpenAssertionRanges, oldLocalVars, if(labelless(endLabelIf.get, endLabelElse.get)) endLabelElse else endLabelIf)

    }
    else if(firstIfLabel.isDefined) {
      val newIfOpenAssertionRange = createOpenAssertionRange(bxp, List(), bxp.vars, oldAssertions, ownerships, oldLocalVars, firstIfLabel.get, endLabelIf, true)
      val (newAssertions, newComputedIfOpenAssertionRange, newLocalVars, newLabel) = rec(ifProg, label,
        oldOpenAssertionRanges ++ newIfOpenAssertionRange, oldAssertions, oldLocalVars, ownerships,  labels,  state)
      // Ranges that existed before, including the new condition range, stay as they are; the rest
      // are kept, dropped or bounded by the branch end as correctSingleOpenAssertionRange decides.
      val mergedOpenAssertionRanges = correctSingleOpenAssertionRange(newComputedIfOpenAssertionRange, oldOpenAssertionRanges ++ newIfOpenAssertionRange, endLabelIf.get)
      return (newAssertions, mergedOpenAssertionRanges, oldLocalVars, endLabelIf)
    }
    else if(firstElseLabel.isDefined){
      if(!bxp.exprp) throw Typeerror(xformat("Error in DataASM Assertions: non-expr bxp in analyseIfProg: ~A", bxp));
      val negBxp = Exprfuns.mkneg(bxp.toExpr)
      val newElseOpenAssertionRange = createOpenAssertionRange(negBxp, List(), bxp.vars, oldAssertions, ownerships, oldLocalVars,  firstElseLabel.get, endLabelElse, true)
      val (newAssertions, newComputedElseOpenAssertionRange, newLocalVars, newLabel) = rec(elseProg, label,
        oldOpenAssertionRanges ++ newElseOpenAssertionRange, oldAssertions,  oldLocalVars, ownerships,  labels,  state)
      val mergedOpenAssertionRanges = correctSingleOpenAssertionRange(newComputedElseOpenAssertionRange, oldOpenAssertionRanges ++ newElseOpenAssertionRange, endLabelElse.get)
      return (newAssertions, mergedOpenAssertionRanges, oldLocalVars, endLabelElse)
    }
    else {
      (oldAssertions, oldOpenAssertionRanges, oldLocalVars, label)
    }
  }

  /**
   * Opens one range per chosen variable from the guard bxp at the success branch's first label;
   * only the success branch gets the chosen variables as locals. The other branch starts from the
   * old ranges and locals. The returned label is None after any analysed branch, so following code
   * gets no assertions until the next label.
   */
  private def analyseChooseProg(choosevl : List[Xov], bxp : Expr, alpha: PExpr, beta : PExpr, label : String,
                                oldOpenAssertionRanges: List[OpenAssertionRange], oldAssertions : List[LabelRangedAssertion],
                                oldLocalVars : List[Expr], ownerships : List[ExprOwnedBy], labels: Set[String],
                                state: List[Xov]) :
                              (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr], Option[String]) = {
    val firstLabelSuccessBranch = AssertionUtils.getFirstLabelOfProg(alpha)
    val firstLabelOtherBranch = AssertionUtils.getFirstLabelOfProg(beta)
    val lastLabelSuccessBranch = AssertionUtils.getLastLabelOfProg(alpha)
    val lastLabelOtherBranch = AssertionUtils.getLastLabelOfProg(beta)

    if(firstLabelSuccessBranch.isDefined && firstLabelOtherBranch.isDefined) {
      // Each chosen variable gets its own range, and all chosen variables are added to the locals
      // passed to createOpenAssertionRange.
      val newOpenAssertionRanges = choosevl.flatMap(xov => {
        createOpenAssertionRange(bxp, List(xov), bxp.vars, oldAssertions, ownerships, oldLocalVars ++ choosevl, firstLabelSuccessBranch.get,
          lastLabelSuccessBranch, true)
      }
      )

      val (newSuccessBranchAssertions, newComputedSuccessBranchOpenAssertionRanges, newLocalVarsAlpha, newLabelAlpha) =
        rec(alpha, Some(label), oldOpenAssertionRanges ++ newOpenAssertionRanges, oldAssertions, oldLocalVars ++ choosevl, ownerships,  labels,  state)

      val (newOtherBranchAssertions, newComputedOtherBranchOpenAssertionRanges, newLocalVarsBeta, newLabelBeta) =
        rec(beta, Some(label), oldOpenAssertionRanges, oldAssertions, oldLocalVars, ownerships,  labels,  state)

      // Ranges using a chosen variable are bounded by the success branch's end in place; the
      // returned list is not needed because the ranges themselves change.
      setNewMaxLabelForOpenAssertionRangesDependingOnVariables(newComputedSuccessBranchOpenAssertionRanges, choosevl,
        label, lastLabelSuccessBranch.get)

      val mergedAssertions = mergeAssertionsForTwoBranches(newSuccessBranchAssertions, newOtherBranchAssertions,
        lastLabelSuccessBranch,lastLabelOtherBranch,Some(label), firstLabelSuccessBranch, firstLabelOtherBranch)

      val mergedOpenAssertionRanges = mergeTwoBranchesOpenAssertionRanges(newComputedSuccessBranchOpenAssertionRanges,
        newComputedOtherBranchOpenAssertionRanges, lastLabelSuccessBranch,lastLabelOtherBranch,Some(label),
        firstLabelSuccessBranch, firstLabelOtherBranch)

      return (mergedAssertions, mergedOpenAssertionRanges, oldLocalVars, None)
    } else if(firstLabelSuccessBranch.isDefined) {
      val newOpenAssertionRanges = choosevl.flatMap(xov => {
        createOpenAssertionRange(bxp, List(xov), bxp.vars, oldAssertions, ownerships, oldLocalVars ++ choosevl, firstLabelSuccessBranch.get,
          lastLabelSuccessBranch, true)
      }
      )

      val (newAssertions, newSuccessBranchOpenAssertionRanges, newLocalVars, newLabel) = rec(alpha, Some(label), oldOpenAssertionRanges ++ newOpenAssertionRanges,
        oldAssertions, oldLocalVars ++ choosevl, ownerships,  labels,  state)

      setNewMaxLabelForOpenAssertionRangesDependingOnVariables(newSuccessBranchOpenAssertionRanges, choosevl,
        label, lastLabelSuccessBranch.get)

      // The guard ranges count as existing, so correctSingleOpenAssertionRange keeps them
      // unchanged.
      val mergedOpenAssertionRanges = correctSingleOpenAssertionRange(newSuccessBranchOpenAssertionRanges, oldOpenAssertionRanges ++ newOpenAssertionRanges, lastLabelSuccessBranch.get)
      return (newAssertions, mergedOpenAssertionRanges, oldLocalVars, None)
    } else if(firstLabelOtherBranch.isDefined){
      // Only the other branch has labels: no guard ranges are opened and the chosen variables are
      // not added.
      val (newAssertions, computedOpenAssertionRanges, newLocalVars, newLabel) = rec(beta, Some(label), oldOpenAssertionRanges,
        oldAssertions, oldLocalVars, ownerships,  labels,  state)
      val mergedOpenAssertionRanges = correctSingleOpenAssertionRange(computedOpenAssertionRanges, oldOpenAssertionRanges, lastLabelOtherBranch.get)
      return (newAssertions, mergedOpenAssertionRanges, oldLocalVars, None)
    }

    else {
      (oldAssertions, oldOpenAssertionRanges, oldLocalVars, Some(label))
    }
  }

  /**
   * Opens ranges from the loop condition at the while label and walks the body once with that
   * label current. The body's results, including its local variables and end label, are returned
   * directly. If the body has no label, the loop is skipped.
   */
  private def analyseWhileProg(bxp : PExpr, prog: PExpr, label : String,
                               oldOpenAssertionRanges: List[OpenAssertionRange], oldAssertions : List[LabelRangedAssertion],
                               oldLocalVars : List[Expr], ownerships : List[ExprOwnedBy], labels: Set[String], state : List[Xov]) :
                              (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr], Option[String]) = {
    val endLabelWhile = AssertionUtils.getLastLabelOfProg(prog)
    if(endLabelWhile.isDefined) {
      val newOpenAssertionRanges = createWhileOpenAssertionRange(bxp, oldAssertions, ownerships,  oldLocalVars,
          label, endLabelWhile)
      rec(prog, Some(label), oldOpenAssertionRanges ++ newOpenAssertionRanges, oldAssertions, oldLocalVars, ownerships,  labels,  state)
    } else {
      (oldAssertions, oldOpenAssertionRanges, oldLocalVars, Some(label))
    }
  }

  /**
   * Opens ranges for the let bindings and collects the let variables. When the body has a last
   * label, ranges mentioning a let variable are closed at the let label before the body is walked,
   * and copies that survive the body are added after it. Without a last label the body is walked
   * with the new ranges and nothing is closed.
   */
  private def analyseLetProg(vdl : List[Vdecl], prog: PExpr, label : String,
                               oldOpenAssertionRanges: List[OpenAssertionRange], oldAssertions : List[LabelRangedAssertion],
                               oldLocalVars : List[Expr], ownerships : List[ExprOwnedBy], state : List[Xov], labels: Set[String]) :
                            (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr], Option[String]) = {
    val endLabelLet = AssertionUtils.getLastLabelOfProg(prog)

    val (newLetOpenAssertionRanges, newLetLocalVars) = createLetOpenAssertionRange(vdl, oldAssertions, ownerships,
      oldLocalVars, label, state, labels, endLabelLet)

    if (endLabelLet.isDefined) {
      // The created assertions join the accumulator before the body is walked, so they are part of
      // what rec returns.
      val (createdAssertions, remainingOpenAsserionRanges, additionalOpenAssertionRangesAfterLet) =
        createAssertionAndSecondOpenAssertionRange(oldOpenAssertionRanges ++ newLetOpenAssertionRanges, label,
          endLabelLet.get, newLetLocalVars, prog, labels)
      val (newAssertions, newOpenAsserionRanges, newLocalVars, newLabel) =
        rec(prog, Some(label), remainingOpenAsserionRanges, oldAssertions ++ createdAssertions,
          oldLocalVars ++ newLetLocalVars, ownerships, labels, state)
      //ranges that use the let variables must not reach beyond the end of the let
      val correctedOpenAssertionRange = setNewMaxLabelForOpenAssertionRangesDependingOnVariables(
        newOpenAsserionRanges, newLetLocalVars, label, endLabelLet.get)
      (newAssertions, correctedOpenAssertionRange ++ additionalOpenAssertionRangesAfterLet, newLocalVars, newLabel)
    }
    else {
      // Here the let ranges are placed before the old ones, and no range is closed or bounded.
      rec(prog, Some(label), newLetOpenAssertionRanges ++ oldOpenAssertionRanges, oldAssertions,
        oldLocalVars ++ newLetLocalVars, ownerships, labels, state)
    }
  }

}
