package kiv.mvmatch

import kiv.expr.Xov
import kiv.mvmatch.Mv._

trait PatMatchingPatVl { self: PatVl =>
  /**
   * A list metavariable binds the whole list; PatVl3 binds the part between its fixed patterns.
   */
  def patmatch(obj: List[Xov], mt: MVMatch): MVMatch = this match {
    case vlmv: Vlmv => add_vlmatch_to_patmatch(mt, vlmv, obj)
    case PatVl1(pvl) => PatMatching.patmatch_list[PatExpr, Xov](pvl, obj, mt, (p, x, m) => p.patmatch_var(x, m))
    case PatVl3(pvl1, vlmv, pvl2) =>
      PatMatching.patmatch_simplelist[PatExpr, Xov](pvl1, pvl2, obj, mt, (p, x, m) => p.patmatch_var(x, m),
        (m, middle) => add_vlmatch_to_patmatch(m, vlmv, middle))
  }
}
