package kiv.dataasm.assertions

import kiv.dataasm.ExprOwnedBy
import kiv.expr._
import kiv.prog._
import kiv.spec.LabelRange
import kiv.util.StringFct.labelless

/**
 * Helpers of the value analysis (ValueAssertions): open ranges for conditions, loop tests, let
 * bindings and assignments (the formula holds from the start label until one of its variables is
 * changed), and closing them into EQUAL label-ranged assertions.
 *
 * A formula is only tracked when its global variables cannot be changed by other threads, i.e.
 * when each of them is guarded by an ownership (its guarded state or an owned expression).
 */
object ValueAssertionUtils {

  /** The global variable is protected by one of the ownerships. */
  def isOwned(global: Expr, ownerships: List[ExprOwnedBy]): Boolean =
    ownerships.exists(ownership => ownership.guardedstate == global || ownership.matches(global))

  /**
   * Closes the range at endLabel (or earlier at its maxLabel): the assertion holds from the start
   * label (the label after it if the start is not confirmed) to there. Nothing if the range is empty.
   */
  def createAssertion(openAssertionRange: OpenAssertionRange, endLabel: String, labels: Set[String]): List[LabelRangedAssertion] = {
    val fromLabel =
      if (openAssertionRange.correctStartLabel) openAssertionRange.startLabel
      else AssertionUtils.getNextLabel(openAssertionRange.startLabel, labels)
    val toLabel = openAssertionRange.maxLabel match {
      case Some(maxLabel) if labelless(maxLabel, endLabel) => maxLabel
      case _ => endLabel
    }
    if (fromLabel == "-1" || labelless(toLabel, fromLabel)) List()
    else List(new LabelRangedAssertion(LockTyp.EQUAL, openAssertionRange.assertionExpression, LabelRange(fromLabel, toLabel)))
  }

  /**
   * A range for the formula bxp over the variables vars; chosen (choose variables) and localVars
   * are local. Nothing if bxp is no expression or it mentions a global variable without owner.
   */
  def createOpenAssertionRange(bxp: PExpr, chosen: List[Xov], vars: List[Xov], oldAssertions: List[LabelRangedAssertion],
                               ownerships: List[ExprOwnedBy], localVars: List[Expr], startLabel: String,
                               endLabel: Option[String], correctStartLabel: Boolean): List[OpenAssertionRange] = {
    if (!bxp.exprp) List()
    else {
      val locals = localVars ++ chosen
      val allvars = (vars ++ chosen).distinct
      val rangeLocals: List[Expr] = allvars.filter(locals.contains(_))
      val rangeGlobals: List[Expr] = allvars.filterNot(locals.contains(_))
      if (rangeGlobals.forall(isOwned(_, ownerships)))
        List(new OpenAssertionRange(bxp.toExpr, rangeGlobals, rangeLocals, startLabel, correctStartLabel, endLabel))
      else List()
    }
  }

  /** The loop test holds from the label after the while's label to the end of the body. */
  def createWhileOpenAssertionRange(bxp: PExpr, oldAssertions: List[LabelRangedAssertion], ownerships: List[ExprOwnedBy],
                                    localVars: List[Expr], label: String, endLabel: Option[String]): List[OpenAssertionRange] =
    createOpenAssertionRange(bxp, List(), bxp.vars, oldAssertions, ownerships, localVars, label, endLabel, false)

  /**
   * Each initialised let variable x = t gives a range x = t starting after the let's label and
   * ending at the latest with the let. Returns the ranges and the let variables.
   */
  def createLetOpenAssertionRange(vdl: List[Vdecl], oldAssertions: List[LabelRangedAssertion], ownerships: List[ExprOwnedBy],
                                  localVars: List[Expr], label: String, state: List[Xov], labels: Set[String],
                                  endLabel: Option[String]): (List[OpenAssertionRange], List[Expr]) = {
    val letVars: List[Expr] = vdl.map(_.vari)
    val newLocals = localVars ++ letVars
    val ranges = vdl.filter(vdecl => vdecl.vardeclp && vdecl.term.exprp).flatMap(vdecl => {
      val term = vdecl.term.toExpr
      if (term.vars.contains(vdecl.vari)) List()
      else {
        val eq = Exprfuns.mkeq(vdecl.vari, term)
        createOpenAssertionRange(eq, List(), eq.vars, oldAssertions, ownerships, newLocals, label, endLabel, false)
      }
    })
    (ranges, letVars)
  }

  /** Closes at label the ranges that mention one of the variables. */
  private def closeRanges(openAssertionRanges: List[OpenAssertionRange], changed: List[Expr], label: String,
                          labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange]) = {
    val (affected, remaining) = openAssertionRanges.partition(range =>
      (range.localVars ++ range.globalVars).exists(changed.contains(_)))
    (affected.flatMap(createAssertion(_, label, labels)), remaining)
  }

  /** A call may change its var and out arguments: ranges that mention them end at the call's label. */
  def analyseCall(apl: Apl, openAssertionRanges: List[OpenAssertionRange], ownerships: List[ExprOwnedBy], label: String,
                  labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange]) = {
    val changed = (apl.avarparams ++ apl.aoutparams).flatMap(_.vars).distinct
    closeRanges(openAssertionRanges, changed, label, labels)
  }

  /**
   * Ranges mentioning an assigned variable end at the assignment's label; each assignment x := t
   * (t not mentioning x) opens a range x = t after it. Returns the new assertions only.
   */
  def analyseAssignments(asgs: List[Assign], assertions: List[LabelRangedAssertion], ownerships: List[ExprOwnedBy],
                         localVars: List[Expr], openAssertionRanges: List[OpenAssertionRange], label: String,
                         state: List[Xov], labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr]) = {
    val changed: List[Expr] = (asgs.map(_.vari) ++ asgs.filter(_.asgp).flatMap(_.term.asgv)).distinct
    val (newAssertions, remaining) = closeRanges(openAssertionRanges, changed, label, labels)
    val newRanges = asgs.filter(asg => asg.asgp && asg.term.exprp).flatMap(asg => {
      val term = asg.term.toExpr
      if (term.vars.exists(changed.contains(_))) List()
      else {
        val eq = Exprfuns.mkeq(asg.vari, term)
        createOpenAssertionRange(eq, List(), eq.vars, assertions, ownerships, localVars, label, None, false)
      }
    })
    (newAssertions, remaining ++ newRanges, localVars)
  }
}
