package kiv.prog

import kiv.expr.Expr

/**
 * Restates (strengthens) the contract of a declared operation; the subclasses say whether the
 * operation is an interface or an auxiliary operation.
 */
abstract class ContractRestatement {
  def declname : String
  def strengthenedPre : Expr
  def strengthenedGuar : Expr
  def atomicGuards : List[Expr]
  def strengthenedPost : Expr
  def isInterface : Boolean = false
  def isAuxiliary : Boolean = false
}
