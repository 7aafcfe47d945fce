package kiv.automaton

import kiv.expr._

/**
 * The data from which the axiom of one step of an automaton is generated; every step has the
 * action it performs.
 */
abstract class AxiomData {
  def action : Expr
}
