/*
 * Defaults for expressions: nothrow_op accepts every operation list and doesThrow is false.
 */
package kiv.prog

import kiv.expr.{Expr, Op}

trait ThrowsExpr { self: Expr =>
  def nothrow_op(ops: List[Op]): Boolean = true
  def doesThrow:Boolean = false
}
