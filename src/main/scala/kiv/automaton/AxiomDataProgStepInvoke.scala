/*
 * AxiomData case class carrying two labels, an action, two input Xov lists (inputVars and
 * inputVars0), preElem and a Proc.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class AxiomDataProgStepInvoke(label : String, nextLabel : String, action : Expr, inputVars : List[Xov],
                                   inputVars0 : List[Xov], preElem : Expr, declproc : Proc) extends AxiomData
