/*
 * Holds only when pfct and every term in ptermlist pass nothrow_op.
 */
package kiv.prog

import kiv.expr._

trait ThrowsPAp { self: PAp =>
  def nothrow_op(ops: List[Op]): Boolean = pfct.nothrow_op(ops) && ptermlist.forall (_.nothrow_op(ops))
}
