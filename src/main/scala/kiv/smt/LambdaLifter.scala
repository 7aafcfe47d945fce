package kiv.smt

import kiv.expr.{Expr, Lambda, Xov}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.Type.mkfuntype
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import ToolBox._

object LambdaLifter {

  /**
   * Carries the store from the export spec so that goal lifting continues its name counter.
   */
  case class State(lambdas: LambdaFunctionStore)

  /** removes lambdas from a goalstate. The axioms and ops are assumed to be empty; the result holds the introduced ops and their definitions.*/
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = {
    // The result's ops and axioms are only the lifted ones, so any existing entries would be
    // dropped here.
    assert(goalState.axioms.isEmpty && goalState.ops.isEmpty)

    // Shares only the counter, so goal ops never reuse a name already given out in the export
    // spec.
    var newlambdas = new LambdaFunctionStore(state.lambdas)

    val newGoal = goalState.goal.mapFmas(remLambdaSubExprs(newlambdas))

    val lambdadefs = newlambdas.extractLambdaDefs
    // The store starts empty, so these are only the ops introduced for this goal.
    val lambdaops = newlambdas.extractLambdaOps

    GoalTransformationState(newGoal, lambdaops, lambdadefs)
  }

  /** removes lambdas from all bases of the export spec. The updated export spec and the state with the introduced operators are returned*/
  def apply(exportSpec: ExportSpec): (ExportSpec, State) = {
    val lambdas = new LambdaFunctionStore()

    val newSpecbases = exportSpec.allspecbases.mapBases(removeLambdas(_,lambdas))
    val lambdaops = lambdas.extractLambdaOps
    val newexportSpec = exportSpec.copy(allspecbases= newSpecbases,
      uninterpretedOps = exportSpec.uninterpretedOps ++ lambdaops)

    (newexportSpec,State(lambdas))
  }

  /** removes lambdas from base. The updated base, extended by the definitions of the introduced operators, is returned*/
  def removeLambdas(base: Lemmabase, lambdas: LambdaFunctionStore) : Lemmabase = {
    // Without the reset, each base would also receive the definitions collected for earlier bases.
    lambdas.resetnewLambdaDefs()

    val newBase0 = base.mapBase(_.applySeqandSMTInfo(remLambdaSubExprs(lambdas)))
    val lambdadefs = lambdas.extractLambdaDefs

    newBase0.copy(thelemmas = newBase0.thelemmas ++ lambdadefs)
  }

  /** replaces every lambda abstraction by an op (applied to its free variables) stored in `lambdas` */
  private def remLambdaSubExprs(lambdas: LambdaFunctionStore)(e: Expr) : Expr = {
    def replaceFun: PartialFunction[Expr, Expr] = {
      case Lambda(vl, lambdaexpr) =>
        val lambda = new Lambda(vl,lambdaexpr)
        val freeVars : List[Xov] = lambda.free
        // A closed lambda becomes a constant of the lambda's own type. Otherwise the free
        // variables are taken first. With free x:int and a lambda of type int→int, the op type is
        // (int)→(int→int).
        val funType = if (freeVars.isEmpty) lambda.typ
                      else mkfuntype(freeVars.map(_.typ),lambda.typ)
        val fun = lambdas.add(lambda, funType)

        if(freeVars.isEmpty) fun.toInstOp
        else OpAp(fun,freeVars)
    }
    replaceHOL(e, replaceFun)
  }
}
