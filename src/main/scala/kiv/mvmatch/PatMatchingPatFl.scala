package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv._

trait PatMatchingPatFl { self: PatFl =>
  /**
   * A formula-list metavariable binds the whole list; PatFl3 binds the part between its fixed
   * patterns.
   */
  def patmatch(obj: List[Expr], mt: MVMatch): MVMatch = this match {
    case flmv: Flmv => add_flmatch_to_patmatch(mt, flmv, obj)
    case PatFl1(pfl) => PatMatching.patmatch_list[PatExpr, Expr](pfl, obj, mt, (p, e, m) => p.patmatch(e, m))
    case PatFl3(pfl1, flmv, pfl2) =>
      PatMatching.patmatch_simplelist[PatExpr, Expr](pfl1, pfl2, obj, mt, (p, e, m) => p.patmatch(e, m),
        (m, middle) => add_flmatch_to_patmatch(m, flmv, middle))
  }
}
