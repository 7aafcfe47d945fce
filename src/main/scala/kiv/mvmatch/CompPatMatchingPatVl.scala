/*
 * Compiles a variable-list pattern the same way as declaration lists, except that each element
 * pattern is matched with comp_patmatch_var.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.expr._
import kiv.util.Basicfuns
import Basicfuns._

import CompPatMatching._

//Variable Lists (vl)

trait CompPatMatchingPatVl { self : PatVl =>
  def comp_patmatch : (List[Xov],MVMatch) => MVMatch  = 
    this match {
      case vlmv: Vlmv => 
        (cobj : List[Xov], matcher : MVMatch) => add_vlmatch_to_patmatch(matcher, vlmv, cobj) 
      case PatVl1(patvarlist1) =>
        val len = patvarlist1.length 
        val cmatchmv_fs = patvarlist1 map (_.comp_patmatch)
        (cobj : List[Xov], matcher : MVMatch) =>
          if(len == cobj.length) reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
          else fail
      // p1 is matched against the first elements and p2 against the last ones, then the remaining
      // middle is bound to vlmv. The middle may be empty when the lengths add up exactly.
      case PatVl3(p1, vlmv, p2) =>
          comp_patmatch_simplelist[PatExpr, Xov, Vlmv, List[Xov]](
              p1, vlmv, p2,
              _.comp_patmatch_var,
              p => p,
              p => p,
              add_vlmatch_to_patmatch 
          )
    }
}
