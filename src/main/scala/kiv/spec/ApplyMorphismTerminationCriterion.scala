/*
 * Renames the predicate inside a DeadlockFreedom or LockFreedom. NoTerminationCriterion holds
 * nothing, and the guards only admit non-null predicates.
 */
package kiv.spec

trait ApplyMorphismTerminationCriterion {this: TerminationCriterion =>
  def apply_morphism(morphism: Morphism): TerminationCriterion = this match {
    case NoTerminationCriterion => NoTerminationCriterion
    case df: DeadlockFreedom if df.deadlockFreedomPred != null =>
      DeadlockFreedom(df.deadlockFreedomPred.apply_morphism(morphism))
    case lf: LockFreedom if lf.lockFreedomPred != null =>
      LockFreedom(lf.lockFreedomPred.apply_morphism(morphism))
  }

}
