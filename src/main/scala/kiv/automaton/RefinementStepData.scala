package kiv.automaton

import kiv.expr._

/**
 * The data of one step of a refinement between automata: the label of the step and its action.
 */
abstract class RefinementStepData {
  val label : String
  val action : Expr
}
