/*
 * Holds the settings of a concurrent data ASM as a case class over DataASMType, with isConcurrent
 * fixed to true. Each strengthening check is computed from the fields, comparing them with their
 * defaults (true_op, empty lists, NoTerminationCriterion); isSubmachineAtomic looks the name up in
 * the ASM ownership hierarchy.
 */
package kiv.spec

import kiv.dataasm._
import kiv.expr.{Expr, NamedExpr}
import kiv.signature.GlobalSig

case class ConcurrentDataASM(override val isFinal : Boolean,
                             override val invariants : List[NamedExpr],
                             override val establishedInvariants : List[NamedExpr],
                             override val explicitGuarantee : Expr,
                             override val establishedGuarantee : Expr,
                             override val idle : Expr,
                             override val establishedIdle: Expr,
                             override val terminationCriterion : TerminationCriterion,
                             override val atomicguards : List[Expr],
                             override val owner : Option[OwnerSort],
                             override val ownershipfields : List[OwnershipField],
                             override val exprownershiphierarchy : List[ExprOwnedBy],
                             override val establishedexprownershiphierarchy : List[ExprOwnedBy],
                             override val asmownershiphierarchy : List[ASMOwnedBy1],
                             override val invariantexpressions : List[InvariantExpression],
                             override val establishedInvariantExpressions : List[InvariantExpression]) extends DataASMType {
  override val isConcurrent = true
  /**
   * True when any listed field differs from its default; e.g. only atomicguards = List(g) already
   * gives true. The established* fields, idle and owner are not checked.
   */
  override def strengthens : Boolean = ((invariants.nonEmpty || explicitGuarantee != GlobalSig.true_op) || ownershipfields.nonEmpty) || terminationCriterion != NoTerminationCriterion || exprownershiphierarchy.nonEmpty || asmownershiphierarchy.nonEmpty || invariantexpressions.nonEmpty || atomicguards.nonEmpty
  override def strengthensInvariant : Boolean = invariants.nonEmpty
  /**
   * Leaves out invariants, termination criterion and atomic guards, so an ASM with only a
   * DeadlockFreedom criterion strengthens without strengthening the guarantee.
   */
  override def strengthensGuarantee : Boolean = explicitGuarantee != GlobalSig.true_op || ownershipfields.nonEmpty || exprownershiphierarchy.nonEmpty || asmownershiphierarchy.nonEmpty || invariantexpressions.nonEmpty
  /**
   * True only if some ASMOwnedBy1 entry names this submachine as ownee; with an empty hierarchy
   * nothing is atomic, unlike SequentialDataASM.
   */
  override def isSubmachineAtomic(submachineName : Symbol) : Boolean = asmownershiphierarchy.exists(asmownedby => asmownedby.ownee == submachineName)
}
