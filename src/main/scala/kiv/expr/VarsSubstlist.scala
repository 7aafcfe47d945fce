/*
 * vrs merges suvarlist, passed through copy_list, with the Xov values of the substitution terms
 * via detunion_eq, while vrs_sutermlist collects the terms alone.
 */
package kiv.expr

import kiv.instantiation.Substlist
import kiv.util.{Primitive}
import Primitive._

trait VarsSubstlist { this : Substlist =>

  def vrs(vl : List[Xov]) : List[Xov] =
    detunion_eq(copy_list(suvarlist),
                adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), sutermlist, vl))

  def vrs_sutermlist(vrs : List[Xov]) : List[Xov] =
    adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), sutermlist, vrs)

}
