package kiv.smt

import kiv.expr._
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList._
import kiv.signature.{DefNewSig, GlobalSig}

/**
 * Replaces function modifications f[a1, ..., an ; v] by the lambda expression
 * λ x1, ..., xn. (x1 = a1 ∧ ... ∧ xn = an ⊃ v ; f(x1, ..., xn)),
 * which the lambda lifter then turns into a first-order operation.
 */
object FunctionModificationConverter {

  def apply(spec: ExportSpec): ExportSpec = {
    val newSpecbases = spec.allspecbases.mapBases(convertBase _)
    spec.copy(allspecbases = newSpecbases)
  }

  def apply(goalState: GoalTransformationState): GoalTransformationState = {
    val newGoal = goalState.goal.mapFmas(convert)
    val newAxioms = goalState.axioms.map(_.applySeqandSMTInfo(convert))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  private def convertBase(base: Lemmabase): Lemmabase =
    base.mapBase(_.applySeqandSMTInfo(convert))

  def convert(e: Expr): Expr = ToolBox.replaceHOL(e, replaceModification)

  private def replaceModification: PartialFunction[Expr, Expr] = {
    case modification@Ap(InstOp(op: Op, _), f :: argsAndValue)
      if op.opsym == GlobalSig.modfunsym && argsAndValue.nonEmpty =>
      val args = argsAndValue.init
      val value = argsAndValue.last
      // The new variables must differ from every variable of the modification, or the lambda
      // would capture them.
      val initialVars = args.zipWithIndex.map { case (a, i) => Xov(Symbol("x" + i), a.typ, false) }
      val xs = DefNewSig.new_xov_list(initialVars, modification.vars, modification.allvars, false)
      val cond = FormulaFct.mkrawconjunction(xs.zip(args).map { case (x, a) => Exprfuns.mkeq(x, a) })
      Lambda(xs, Ap(GlobalSig.ite_op(value.typ), List(cond, value, Ap(f, xs))))
  }
}
