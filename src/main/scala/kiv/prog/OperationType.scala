package kiv.prog

import kiv.expr.Expr
import kiv.util._
import kiv.spec.ApplyMorphismOperationType
import kiv.printer.{Prepenv, Prepobj}

/**
 * An operation type.
 *
 * There are 6 types:
 * - the interface operations
 * - the recovery operations
 * - the initialization operations
 * - the internal operations
 * - the auxiliary operations
 * - the generated operations
 *
 * This class defines whether procedure declarations define interface, internal or auxiliary operations.
 *
 */
abstract sealed class OperationType extends KivType with ApplyMorphismOperationType {
   /**
     * Operation is generated.
     * @return true if it is generated, false otherwise
     */
   def isGenerated : Boolean = false
   /**
    * Operation is user defined.
    * @return true if it is user defined, false otherwise
    */
  def isUserdefined = !isGenerated
  /**
   * Operation is an interface operation.
   * @return true if it is interface, false otherwise
   */
  def isInterface : Boolean = false
  /**
    * Operation is an internal operation.
    * @return true if it is internal, false otherwise
    */
  def isInternal : Boolean = false
  /**
    * Operation is an auxiliary operation.
    * @return true if it is auxiliary, false otherwise
    */
  def isAuxiliary : Boolean = false
  /**
    * Operation is an initialization operation.
    * @return true if it is an initialization operation, false otherwise
  */
  def isInitialization : Boolean = false
  /**
    * Operation is an recovery operation.
    * @return true if it is an recovery operation, false otherwise
  */
  def isRecovery : Boolean = false
  /**
    * Optionally returns the thread id associated with this operation type.
    * Only internal and auxiliary operation types have thread ids.
    * @return the thread id of this operation type, or none if it has none
  */
  def threadId : Option[Expr] = None
  /**
    * Operation is an external operation (init, recovery, interface) operation.
    * @return true if it is external, false otherwise
    */
  def isExtInterface : Boolean = isInterface || isRecovery || isInitialization
  /**
   * Printing is handed to the Prepenv, so this type needs no knowledge of the output format.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_optype(container, pos, this)
}

/**
 * An interface operation type.
 */
case object InterfaceOperation extends OperationType {
  // refers to the object itself
  def InterfaceOperation = this
  /**
   * Since isExtInterface ORs this flag in, interface operations count as external.
   */
  override val isInterface = true
}

/**
 * A recovery operation type.
  * @param condition Some condition for this recovery operation to be called
 * */
case class RecoveryOperation(condition : Expr) extends OperationType {
  /**
   * The condition is never consulted by the flags; only isRecovery changes, which also makes
   * isExtInterface true.
   */
  override val isRecovery = true
}

/**
 * An initialization operation type.
  * @param condition Some condition for this procedure to be called at startup
  * */
case class InitializationOperation(condition : Expr) extends OperationType {
  /**
   * As with recovery, the condition leaves the flags alone; isInitialization makes isExtInterface
   * true.
   */
  override val isInitialization = true
}

/**
 * An internal operation type.
  * @param runsWhen Any expression
 * @param threadId A thread id for internal operation type
 */
case class InternalOperation1(runsWhen : Expr, override val threadId : Option[Expr])  extends OperationType {
  /**
   * Internal operations carry a thread id, overriding the default None, and are not external.
   */
  override val isInternal = true
}

/**
 * An auxiliary operation type.
  * @param withInvariants true if invariants must be preserved, false otherwise     
 * @param invariantNames A list of invariant annotation the operation must preserve
 * @param threadId A thread id for this auxiliary operation type
 */
case class AuxiliaryOperation0(withInvariants : Boolean, invariantNames : List[String], override val threadId : Option[Expr]) extends OperationType {
  /**
   * Auxiliary operations may carry a thread id; this is also the kind Anydeclaration.decltype
   * reports by default.
   */
  override val isAuxiliary = true
}


/**
 * Only this case sets isGenerated, so it alone has isUserdefined false; all other flags stay
 * false, so it is never external.
 */
case class GeneratedOperation(cause : GenerationCause) extends OperationType {
  override val isGenerated = true
}
