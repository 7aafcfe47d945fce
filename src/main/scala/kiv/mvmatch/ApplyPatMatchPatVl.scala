/*
 * Instantiates a variable list pattern. Every single element must become a variable, and a list
 * metavariable splices in its bound list.
 */
package kiv.mvmatch

import kiv.expr.Xov
import kiv.mvmatch.Mv._

trait ApplyPatMatchPatVl { self: PatVl =>
  def apply_patmatch(mt: MVMatch): List[Xov] = this match {
    case vlmv: Vlmv => getMatchingVl(mt, vlmv)
    case PatVl1(pvl) => pvl.map(_.apply_patmatch_var(mt))
    case PatVl3(pvl1, vlmv, pvl2) =>
      pvl1.map(_.apply_patmatch_var(mt)) ::: getMatchingVl(mt, vlmv) ::: pvl2.map(_.apply_patmatch_var(mt))
  }
}
