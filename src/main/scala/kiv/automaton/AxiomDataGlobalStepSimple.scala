/*
 * AxiomData case class like AxiomDataGlobalStep, but holding a gsUpdate Expr where that one holds
 * a program.
 */
package kiv.automaton

import kiv.expr._

case class AxiomDataGlobalStepSimple(action : Expr, gsUpdate : Expr, precondition : Expr, inoutVars : List[Xov]) extends AxiomData
