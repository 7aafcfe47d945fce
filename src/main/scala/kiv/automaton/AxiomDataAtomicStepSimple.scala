/*
 * AxiomData case class pairing two labels and an action with in-out variables, a Prog alpha,
 * preElem and a Proc.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class AxiomDataAtomicStepSimple(label : String, nextLabel : String, action : Expr, inoutVars : List[Xov],
                                     alpha : Prog, preElem : Expr, declproc : Proc) extends AxiomData
