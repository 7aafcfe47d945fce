/*
 * Collects the Xov values of a sequent, first from the antecedent ant and then from the succedent
 * suc; vars returns them through nreverse and varsSet as a mutable set of their symbols.
 */
package kiv.expr

import kiv.proof.Seq

import scala.collection.mutable
import kiv.util._
import Destrfuns._

trait VarsSeq {this: Seq =>

  def vars: List[Xov] = nreverse(vrs(Nil))

  def vrs(vl: List[Xov]): List[Xov] = Primitive.adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), suc,
    Primitive.adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), ant, vl))

  def varsSet: mutable.HashSet[Symbol] = {
    var hs:mutable.HashSet[Symbol] = mutable.HashSet[Symbol]()
    vrs(Nil).foreach(x => hs += x.xovsym)
    hs
  }

}
