/*
 * Adds the Xov values of the applied function and then of each argument to vl.
 */
package kiv.expr

import kiv.util.Primitive

trait VarsPAp { this : PAp =>

  def vrs(vl: List[Xov]): List[Xov] =
    Primitive.adjoinmap((x: PExpr, v: List[Xov]) => x.vrs(v), ptermlist, pfct.vrs(vl))
}
