/*
 * Sequential data ASM that carries only invariants and guarantees, leaves all other DataASMType
 * fields at their defaults and sets isConcurrent to false.
 */
package kiv.spec

import kiv.expr.{Expr, NamedExpr}
import kiv.signature.GlobalSig

case class SequentialDataASM(override val invariants : List[NamedExpr],
                             override val establishedInvariants : List[NamedExpr],
                             override val explicitGuarantee : Expr,
                             override val establishedGuarantee : Expr) extends DataASMType {
  override val isConcurrent = false
  override def strengthens : Boolean = strengthensInvariant || strengthensGuarantee
  override def strengthensInvariant : Boolean = invariants.nonEmpty
  override def strengthensGuarantee : Boolean = explicitGuarantee != GlobalSig.true_op
  /**
   * Every submachine counts as atomic here, without any hierarchy lookup.
   */
  override def isSubmachineAtomic(submachineName : Symbol) : Boolean = true
}
