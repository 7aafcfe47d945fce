/*
 * Collects a sequent's old-state variables, antecedent before succedent; oldvars starts empty and
 * reverses the accumulated list.
 */
package kiv.expr

import kiv.proof.Seq
import kiv.util.Destrfuns._
import kiv.util.Primitive._

trait OldvarsSeq {
   self : Seq =>

  def oldvrs (vars : List[Xov]) : List[Xov] =
    adjoinmap((_: Expr).oldvrs(_: List[Xov]), suc, adjoinmap((_: Expr).oldvrs(_: List[Xov]), ant, vars))

  def oldvars : List[Xov] =
    nreverse(oldvrs(Nil))
}
