/*
 * Termination criterion setting lockFreep; runsPred is not overridden here.
 */
package kiv.spec

import kiv.expr.Expr

case class LockFreedom(lockFreedomPred : Expr) extends TerminationCriterion{
  override def lockFreep = true
}
