/*
 * Builds a ConcurrentDataASM from a 16-slot field array, returned as a pair of the slot count and
 * a loader function. Slots are cast in order to the constructor's parameter types. The exception
 * is slot 7, a deadlock-freedom predicate that the loader turns into a TerminationCriterion.
 */
package kiv.spec

import kiv.dataasm._
import kiv.expr.{Expr, NamedExpr}
import kiv.signature.GlobalSig

object ConcurrentDataASM2 {
  def convertLoad() : (Int, Array[Any] => Any) = {
    (16, (fields : Array[Any]) => {
      val isFinal = fields(0).asInstanceOf[Boolean]
      val invariants = fields(1).asInstanceOf[List[NamedExpr]]
      val establishedInvariants = fields(2).asInstanceOf[List[NamedExpr]]
      val explicitGuarantee = fields(3).asInstanceOf[Expr]
      val establishedGuarantee = fields(4).asInstanceOf[Expr]
      val idle = fields(5).asInstanceOf[Expr]
      val establishedIdle = fields(6).asInstanceOf[Expr]
      val deadlockFreedomPred = fields(7).asInstanceOf[Expr]
      // A false_op predicate means no criterion; any other predicate p becomes DeadlockFreedom(p),
      // so this loader never yields LockFreedom.
      val terminationCriterion : TerminationCriterion = if (deadlockFreedomPred == GlobalSig.false_op) NoTerminationCriterion else DeadlockFreedom(deadlockFreedomPred)
      val atomicguards = fields(8).asInstanceOf[List[Expr]]
      val owner = fields(9).asInstanceOf[Option[OwnerSort]]
      val ownershipfields = fields(10).asInstanceOf[List[OwnershipField]]
      val exprownershiphierarchy = fields(11).asInstanceOf[List[ExprOwnedBy]]
      val establishedexprownershiphierarchy = fields(12).asInstanceOf[List[ExprOwnedBy]]
      val asmownershiphierarchy = fields(13).asInstanceOf[List[ASMOwnedBy1]]
      val invariantexpressions = fields(14).asInstanceOf[List[InvariantExpression]]
      val establishedInvariantExpressions = fields(15).asInstanceOf[List[InvariantExpression]]
      // Arguments follow constructor order, with the derived criterion in place of slot 7, so
      // slots 8 to 15 fill atomicguards onward.
      ConcurrentDataASM(isFinal, invariants, establishedInvariants, explicitGuarantee, establishedGuarantee, idle, establishedIdle, terminationCriterion, atomicguards, owner, ownershipfields, exprownershiphierarchy, establishedexprownershiphierarchy, asmownershiphierarchy, invariantexpressions, establishedInvariantExpressions)
    })
  }
}
