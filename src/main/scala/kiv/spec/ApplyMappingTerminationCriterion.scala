/*
 * Maps a termination criterion: no criterion stays as is, and deadlock and lock freedom have their
 * predicate mapped to one expression.
 */
package kiv.spec

import kiv.expr.Xov

trait ApplyMappingTerminationCriterion { this : TerminationCriterion =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : TerminationCriterion =
    this match {
      case NoTerminationCriterion => this
      case DeadlockFreedom(pred) => DeadlockFreedom(pred.apply_mapping_expr_simple(mapping,genvars,actvars))
      case LockFreedom(pred) => LockFreedom(pred.apply_mapping_expr_simple(mapping,genvars,actvars))
    }
}
