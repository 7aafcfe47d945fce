/*
 * Termination criterion setting deadlockFreep, with runsPred as its stored predicate.
 */
package kiv.spec

import kiv.expr.Expr

case class DeadlockFreedom(deadlockFreedomPred : Expr) extends TerminationCriterion{
  override def deadlockFreep = true
  override def runsPred = deadlockFreedomPred
}
