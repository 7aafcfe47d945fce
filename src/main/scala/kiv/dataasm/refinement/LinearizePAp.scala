/*
 * Linearizes every expression of a PAp and reuses the node when the mapped list is the identical
 * object.
 */
package kiv.dataasm.refinement

import kiv.prog.{Atomic, If0}
import kiv.util.Primitive.smapcar
import kiv.expr._
import kiv.spec.LinPoint

trait LinearizePAp { self: PAp =>
  def linrize: PAp = {
    val apxprs=this.papexprs
    val stermlist1 = smapcar((x: PExpr) => x.linrize, apxprs)
    // The first mapped expression becomes the head and the rest become the arguments.
    if (apxprs eq stermlist1) this else PAp(stermlist1.head, stermlist1.tail)
  }

  /**
   * Lp, ifandsetlin and atom are not read, so the result equals linrize on the same PAp.
   */
  def buildLinpoint(lp: LinPoint, ifandsetlin: If0, atom:Atomic):PAp = {
    val apxprs=this.papexprs
    val stermlist1 = smapcar((x: PExpr) => x.linrize, apxprs)
    if (apxprs eq stermlist1) this else PAp(stermlist1.head, stermlist1.tail)
  }
}
