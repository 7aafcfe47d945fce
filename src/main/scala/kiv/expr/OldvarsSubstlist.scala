/*
 * Collects old-state variables from every term of sutermlist into the given accumulator.
 */
package kiv.expr

import kiv.instantiation.Substlist
import kiv.util.Primitive._

trait OldvarsSubstlist {
  self : Substlist =>
  def oldvrs(vars : List[Xov]) =
    adjoinmap((_: Expr).oldvrs(_: List[Xov]), sutermlist, vars)
}
