/*
 * Rewrites equations between function-typed terms into universally quantified pointwise equations,
 * across every spec base, the goal and its axioms. ExtensionalityReplacerHelper does the
 * traversal, given convertFunctionEquality and a predicate that selects function types.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList._
import kiv.signature.DefNewSig

object ExtensionalityReplacer {

  def apply(spec : ExportSpec) : ExportSpec = {
    val replSpecbases = spec.allspecbases.mapBases((b: Lemmabase) => replaceFunctionEqs(b))
    spec.copy(specbases = replSpecbases)
  }

  def apply(goalState : GoalTransformationState) : GoalTransformationState = {
    val newGoal = goalState.goal.mapFmas(replaceFunctionEqs)
    val newAxioms = goalState.axioms.map(x => x.applySeqandSMTInfo(replaceFunctionEqs))
    goalState.copy(goal = newGoal, axioms= newAxioms)
  }

  private def replaceFunctionEqs(base: Lemmabase): Lemmabase = {
    val replbase =  base.mapBase(x => x.applySeqandSMTInfo(replaceFunctionEqs))
    replbase
  }

  private def replaceFunctionEqs(e: Expr) : Expr = {
    val replacer = new ExtensionalityReplacerHelper(convertFunctionEquality, (typ: Type) => typ.funtypep) //data types are not unfolded
    replacer.apply(e)
  }

  /**
   * For f = g with f of argument types int and nat, the result is all arg0, arg1. f(arg0, arg1) =
   * g(arg0, arg1).
   */
  private def convertFunctionEquality(lhs: Expr, rhs: Expr) : Expr = {
    //These vars are just used to get proper variable types for the forall.
    val typeList = lhs.typ.typelist
    val pats = lhs.vars ++ rhs.vars
    val forbidden =  lhs.allvars ++ rhs.allvars
    //To have an actual var and not a pattern
    val initialVars = typeList.zipWithIndex.map(x =>
    { new Xov(Symbol("arg"+x._2),x._1,false)
    })
    // The variables of both sides are passed so that the bound parameters can be chosen without
    // capturing them.
    val paramList = DefNewSig.new_xov_list(initialVars, pats, forbidden, ignore_genpats = true)
    new All(paramList, Exprfuns.mkeq(new Ap(lhs,paramList),new Ap(rhs,paramList)))
  }
}
