/*
 * Determinizes every expression of a PAp and rebuilds it from head and tail when any changed.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.util.Primitive

trait DeterminizePAp { this : PAp =>
  def dtrminize : PAp = {
    val apxprs = papexprs
    val stermlist1 = Primitive.smapcar((pexp : PExpr) => pexp.dtrminize, apxprs)
    if (apxprs eq stermlist1) this
    else PAp(stermlist1.head, stermlist1.tail)
  }
}
