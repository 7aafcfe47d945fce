/*
 * Determinizes every formula of a sequent's antecedent and succedent, returning the sequent itself
 * when both lists are the same objects, otherwise a new sequent.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.proof.Seq
import kiv.util.Primitive

trait DeterminizeSeq{ self : Seq =>

  def dtrminize : Seq = {
    val sant = Primitive.smapcar((fma : Expr) => fma.dtrminize, ant)
    val ssuc = Primitive.smapcar((fma : Expr) => fma.dtrminize, suc)
    if((ant eq sant) && (suc eq ssuc)) this
    else {
      val x = Seq(sant, ssuc)
      val y = this
      if(x == y) {
        System.err.println("Equal, not eq")
      }
      Seq(sant, ssuc)
    }
  }

}
