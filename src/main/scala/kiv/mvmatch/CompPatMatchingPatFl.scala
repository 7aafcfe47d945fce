/*
 * Compiles formula-list patterns. A list metavariable binds the whole list, a fixed list needs
 * equal length and is matched element by element, and the prefix-metavariable-suffix form uses
 * comp_patmatch_simplelist.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

import CompPatMatching._

//Formula lists (fl)

trait CompPatMatchingPatFl { self: PatFl =>
  def comp_patmatch: (List[Expr], MVMatch) => MVMatch =
    this match {
      case flmv: Flmv =>
        (cobj: List[Expr], matcher: MVMatch) => add_flmatch_to_patmatch(matcher, flmv, cobj)
      case PatFl1(pfl) =>
        val len = pfl.length
        val cmatchmv_fs = pfl map (_.comp_patmatch_expr)
        (cobj: List[Expr], matcher: MVMatch) =>
          if (len == cobj.length) reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
          else fail
      // A prefix, a list metavariable and a suffix; the metavariable binds the middle sublist.
      case PatFl3(p1, flmv, p2) =>
        // The elements are already expressions, so both conversions between the list and the bound
        // object are identities.
        comp_patmatch_simplelist[PatExpr, Expr, Flmv, List[Expr]](
          p1, flmv, p2,
          _.comp_patmatch_expr,
          p => p,
          p => p,
          add_flmatch_to_patmatch
        )
    }
}
