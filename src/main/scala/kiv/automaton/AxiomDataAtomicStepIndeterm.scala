/*
 * AxiomData case class like AxiomDataAtomicStepDeterm, but with a precondition Expr in place of
 * preElem and no Proc.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class AxiomDataAtomicStepIndeterm(label : String, nextLabel : String,
                                       action : Expr, atomicDiaProg : Prog, precondition : Expr, outvars : List[Xov]) extends AxiomData
