/*
 * Compiles a declaration-list pattern. A list metavariable binds the whole list. A fixed list
 * needs equal length. PatVdl3 matches a prefix and a suffix and binds what lies between them.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Vdecl
import kiv.util.Basicfuns
import Basicfuns._

import CompPatMatching._

//Variable declaration list (vdl)
trait CompPatMatchingPatVdl { self : PatVdl =>
  def comp_patmatch : (List[Vdecl], MVMatch) => MVMatch =
    this match {
      case vdlmv: Vdlmv =>
        (cobj : List[Vdecl], matcher : MVMatch) => 
          add_vdlmatch_to_patmatch(matcher, vdlmv, cobj)
      case PatVdl1(patvdecllist1) => 
          val len = patvdecllist1.length
          val cmatchmv_fs = patvdecllist1 map (_.comp_patmatch)
          (cobj : List[Vdecl], matcher : MVMatch) =>
             if(len == cobj.length) reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
             else fail
      // Selector and constructor are identities here. With one-element p1 and p2, a
      // four-declaration list matches its two ends and binds the middle two; a list shorter than
      // two fails.
      case PatVdl3(p1, vdlmv, p2) =>
          comp_patmatch_simplelist[PatVdecl, Vdecl, Vdlmv, List[Vdecl]](
              p1, vdlmv, p2,
              _.comp_patmatch,
              p => p,
              p => p,
              add_vdlmatch_to_patmatch
          )
    }
}
