/*
 * Matches an application by pairing the function pattern and the argument patterns, as one list,
 * with pfct and ptermlist from left to right; non-applications fail.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.expr._
import kiv.util.Basicfuns
import Basicfuns._

import CompPatMatching._

trait CompPatMatchingPatPAp { self : PatPAp =>
  def comp_patmatch : (PExpr, MVMatch) => MVMatch =
  {
    val cmatchmv_fs = (patpfct :: patptermlist) map (_.comp_patmatch)
    (cobj : PExpr, matcher : MVMatch) =>
      if (cobj.papp)
        reduce_matchfs_list(cmatchmv_fs, cobj.pfct :: cobj.ptermlist, matcher)
      else fail
  }
}
