/*
 * AxiomData case class carrying two labels, an action, an atomic Prog, preElem, an output Xov list
 * and a Proc.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class AxiomDataAtomicStepDeterm(label : String, nextLabel : String, action : Expr, atomicDiaProg : Prog,
                                     preElem : Expr, outvars : List[Xov], declproc : Proc) extends AxiomData
