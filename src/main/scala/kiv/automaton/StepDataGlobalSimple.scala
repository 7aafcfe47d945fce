/*
 * StepData case class with a precondition function, a gsUpdate Expr, a Proc, optimizedProg and
 * in-out variables.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class StepDataGlobalSimple(precondition : Expr => Expr, gsUpdate : Expr, declproc : Proc, optimizedProg : Prog, inoutVars : List[Xov]) extends StepData
