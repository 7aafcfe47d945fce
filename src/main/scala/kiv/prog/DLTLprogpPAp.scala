/*
 * A predicate application belongs to a fragment when its function and every argument term belong
 * to it.
 */
package kiv.prog

import kiv.expr.PAp

trait DLTLprogpPAp {this: PAp =>

  def DLp = {
    pfct.DLp && ptermlist.forall(_.DLp)
  }

  def TLp = {
    pfct.TLp && ptermlist.forall(_.TLp)
  }

  def seqprogp = pfct.seqprogp && ptermlist.forall(_.seqprogp)

}
