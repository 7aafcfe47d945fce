/*
 * Compiles a variable-declaration pattern into a matcher closure that checks the declaration kind,
 * using vardeclp or rvardeclp, before matching. PatVardecl matches the variable, then the term
 * with the variable's bindings. PatRvardecl matches only the variable.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Vdecl
import kiv.util.Basicfuns
import Basicfuns._

//Variable declarations (vdecl)
trait CompPatMatchingPatVdecl { self : PatVdecl =>
  def comp_patmatch : (Vdecl, MVMatch) => MVMatch =
    this match {
      case PatVardecl(xvar, term) =>
        val cmatchmv_f1 = xvar.comp_patmatch_var
        val cmatchmv_f2 = term.comp_patmatch
        (cobj : Vdecl, matcher : MVMatch) =>
          if(cobj.vardeclp) {
            val mtm1 = cmatchmv_f1(cobj.vari, matcher)
            cmatchmv_f2(cobj.term, mtm1)
          } else fail
      case PatRvardecl(xvar) =>
        val cmatchmv_f = xvar.comp_patmatch_var 
        (cobj : Vdecl, matcher : MVMatch) =>
          if(cobj.rvardeclp) cmatchmv_f(cobj.vari, matcher)
          else fail
    }
}
