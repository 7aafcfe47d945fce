/*
 * Gathers old-state variables from all values of the subst map, threading the accumulator.
 */
package kiv.expr

import kiv.instantiation.Instlist
import kiv.util.Primitive._

trait OldvarsInstlist {
  self : Instlist =>
  def oldvrs(vars : List[Xov]) = 
    adjoinmap((_: Expr).oldvrs(_: List[Xov]), subst.values.toList, vars)
}
