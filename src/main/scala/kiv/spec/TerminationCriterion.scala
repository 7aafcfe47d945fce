package kiv.spec

import kiv.expr.Expr
import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * The termination criterion of a concurrent data ASM: none, deadlock freedom or lock freedom
 * (each with its predicate).
 */
abstract class TerminationCriterion extends KivType
  with ApplyMappingTerminationCriterion with ApplyMorphismTerminationCriterion {
  def deadlockFreep: Boolean = false
  def lockFreep: Boolean = false
  /** the condition on the runs of the operations: only deadlock freedom restricts them */
  def runsPred: Expr = GlobalSig.true_op
}
