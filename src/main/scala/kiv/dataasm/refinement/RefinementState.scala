/*
 * Holds the abstract and concrete specs of a refinement with lazily derived state variables and
 * invariants. Each spec's invariants pass through replLambdaVarsA or replLambdaVarsC, which give
 * repl that spec's state variables without thread ids and its lambda variables.
 */
package kiv.dataasm.refinement

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog.Prog
import kiv.spec.DataASMSpec7
import kiv.util.Primitive.detunion_eq

case class RefinementState(aSpec: DataASMSpec7, cSpec: DataASMSpec7, abstraction: Expr, aLambdaVars: List[Xov], cLambdaVars: List[Xov]) {
  lazy val aStateVars = aSpec.globalFullState

  /**
   * Removes every variable listed in aSpec.threadid and keeps the order of aStateVars.
   */
  lazy val sStateVarsNoTid = aStateVars.filterNot(aSpec.threadid.toSet)

  lazy val cStateVars = cSpec.globalFullState

  lazy val cStateVarsNoTid = cStateVars.filterNot(cSpec.threadid.toSet)

  lazy val allStateVars = detunion_eq(aStateVars, cStateVars)

  lazy val aInvs = aSpec.invariants

  lazy val aInstInvs = aInvs.map(replLambdaVarsA)

  lazy val cInvs = cSpec.invariants

  lazy val cInstInvs = cInvs.map(replLambdaVarsC)

  def replLambdaVarsA(expr: Expr): Expr = replLambdaVars(expr, sStateVarsNoTid, aLambdaVars).toExpr

  def replLambdaVarsC(expr: Expr): Expr = replLambdaVars(expr, cStateVarsNoTid, cLambdaVars).toExpr

  def replLambdaVarsA(prog: Prog): Prog = replLambdaVars(prog, sStateVarsNoTid, aLambdaVars).toProg

  def replLambdaVarsC(prog: Prog): Prog = replLambdaVars(prog, cStateVarsNoTid, cLambdaVars).toProg

  /**
   * All four overloads share this method, passing an Expr or a Prog as a PExpr that the caller
   * converts back with toExpr or toProg.
   */
  private def replLambdaVars(pexpr: PExpr, stateVars : List[Xov], lambdaVars: List[Xov]): PExpr = pexpr.repl(stateVars, lambdaVars, true)
}
