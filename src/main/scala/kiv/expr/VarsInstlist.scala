/*
 * Both methods add the Xov values of the substitution's terms to the accumulator; vrs also merges
 * instvarlist, passed through copy_list, in with detunion_eq.
 */
package kiv.expr

import kiv.instantiation.Instlist
import kiv.util.Primitive
import Primitive._

trait VarsInstlist { this : Instlist =>

  def vrs(vl : List[Xov]) : List[Xov] =
    detunion_eq(copy_list(instvarlist),
                adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), subst.values.toList, vl))

  def vrs_insttermlist(vrs : List[Xov]) : List[Xov] =
    adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), subst.values.toList, vrs)

}
