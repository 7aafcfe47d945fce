/*
 * Renames the conditions and thread ids that operation types carry. Any other operation type is
 * returned as it is.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismOperationType { this: OperationType =>

  def apply_morphism(morphism: Morphism): OperationType = this match {
    case RecoveryOperation(condition) => RecoveryOperation(condition.apply_morphism(morphism))
    case InitializationOperation(condition) => InitializationOperation(condition.apply_morphism(morphism))
    // runsWhen is renamed, and the optional thread id is renamed only if present.
    case InternalOperation1(runsWhen, threadId) =>
      InternalOperation1(runsWhen.apply_morphism(morphism), threadId.map(_.apply_morphism(morphism)))
    // The invariant flag and invariant names are kept; only the thread id is renamed.
    case AuxiliaryOperation0(withInvariants, invariantNames, threadId) =>
      AuxiliaryOperation0(withInvariants, invariantNames, threadId.map(_.apply_morphism(morphism)))
    case _ => this
  }
}
