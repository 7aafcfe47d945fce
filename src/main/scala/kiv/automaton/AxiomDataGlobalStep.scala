/*
 * AxiomData case class with no labels, holding an action, an atomic Prog, a precondition and
 * in-out variables.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._

case class AxiomDataGlobalStep(action : Expr, atomicDiaProg : Prog, precondition : Expr, inoutVars : List[Xov]) extends AxiomData
