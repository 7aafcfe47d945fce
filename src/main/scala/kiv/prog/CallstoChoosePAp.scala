/*
 * Rewrites a procedure application by treating its function and term list as one list, and
 * rebuilds it only when that list changed by reference.
 */
package kiv.prog                                   //Calls-to-choose

import kiv.expr._
import kiv.util.Primitive

trait CallstoChoosePAp {
  this: PAp =>

  def calls_to_choose(ps: List[(Proc, Xov)]): PAp = {
    val apxprs = (pfct::ptermlist)
    val srepllist1 = Primitive.smapcar((x:PExpr)=>x.calls_to_choose(ps), apxprs)
    if(apxprs eq srepllist1) this
    else PAp(srepllist1.head,srepllist1.tail)
  }
}
