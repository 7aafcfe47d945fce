/*
 * Instantiates a formula list pattern: a metavariable gives its bound list, and the three-part
 * form splices that list between the instantiated formulas.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv._

trait ApplyPatMatchPatFl { self: PatFl =>
  def apply_patmatch(mt: MVMatch): List[Expr] = this match {
    case flmv: Flmv => getMatchingFl(mt, flmv)
    case PatFl1(pfl) => pfl.map(_.apply_patmatch(mt))
    case PatFl3(pfl1, flmv, pfl2) =>
      pfl1.map(_.apply_patmatch(mt)) ::: getMatchingFl(mt, flmv) ::: pfl2.map(_.apply_patmatch(mt))
  }
}
