/*
 * StepData case class with a one-argument precondition function, a call Prog, a Proc and a
 * pcfModified flag.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class StepDataGlobal(precondition : Expr => Expr, callProg : Prog, declproc : Proc, pcfModified : Boolean) extends StepData
