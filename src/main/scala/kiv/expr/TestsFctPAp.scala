/*
 * Applies two procedure-call checks across every expression in papexprs, passing the collected
 * procedure list through them in order.
 */
package kiv.expr

import kiv.prog._

/* Test functions yielding a Boolean value */

trait TestsFctPAp {
  this: PAp =>

  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] =
    // Each expression extends the list returned by the one before it.
    papexprs.foldLeft(doneprocs)((dprocs, pex) => pex.rec_called(dprocs, apdl, failonloop))

  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean =
    papexprs.forall(_.is_flat_stm(alreadycalled, apdl))

}
