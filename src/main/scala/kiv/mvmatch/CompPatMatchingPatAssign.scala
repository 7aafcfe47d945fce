/*
 * Compiles an assignment pattern into a matcher closure. The variable and term sub-matchers are
 * built once, when the pattern is compiled. Each call first checks that the object is the same
 * kind of assignment, then matches the variable and passes the resulting matcher into the term
 * match.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Assign
import kiv.util.Basicfuns
import Basicfuns._

//Assignments

trait CompPatMatchingPatAssign { self : PatAssign =>
  def comp_patmatch : (Assign,MVMatch) => MVMatch =
    this match {
      case PatAsg(xvar, term) =>
        val cmatchmv_f1 = xvar.comp_patmatch_var
        val cmatchmv_f2 = term.comp_patmatch
        (cobj : Assign, matcher : MVMatch) =>
          if(cobj.asgp) {
            val mtm1 = cmatchmv_f1(cobj.vari, matcher)
            cmatchmv_f2(cobj.term, mtm1)
          } else fail
      case PatRasg(xvar) =>
        val cmatchmv_f = xvar.comp_patmatch_var
        (cobj : Assign, matcher: MVMatch) =>
          if(cobj.rasgp) cmatchmv_f(cobj.vari, matcher)
          else fail
      // Choose assignments match their second part against chooseterm, not term.
      case PatCasg(xvar, term) =>
        val cmatchmv_f1 = xvar.comp_patmatch_var
        val cmatchmv_f2 = term.comp_patmatch
        (cobj : Assign, matcher : MVMatch) =>
          if(cobj.casgp) {
            val mtm1 = cmatchmv_f1(cobj.vari, matcher)
            cmatchmv_f2(cobj.chooseterm, mtm1)
          } else fail
    }

}
