/*
 * Restates an auxiliary operation's contract by name, with an invariant flag, invariant names,
 * strengthened pre, guar and post and atomic guards, and marks itself as auxiliary.
 */
package kiv.prog

import kiv.expr.Expr

case class AuxiliaryContractRestatement0(override val declname : String, withInvariants : Boolean, invariantNames : List[String],
                                         override val strengthenedPre : Expr, override val strengthenedGuar : Expr,
                                         override val atomicGuards : List[Expr],
                                         override val strengthenedPost : Expr) extends ContractRestatement {
  override val isAuxiliary = true
}
