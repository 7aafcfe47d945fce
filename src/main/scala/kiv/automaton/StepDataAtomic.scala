/*
 * StepData case class whose precondition is a function from two Exprs to an Expr, plus two labels,
 * a call Prog and a Proc.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class StepDataAtomic(label : String, nextLabel : String, precondition : (Expr, Expr)=>Expr, callProg : Prog, declproc : Proc) extends StepData
