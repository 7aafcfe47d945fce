package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Assign
import kiv.util.Basicfuns._

trait PatMatchingPatAssign { self: PatAssign =>
  /**
   * The kind of assignment must agree; the variable is matched before the term.
   */
  def patmatch(obj: Assign, mt: MVMatch): MVMatch = this match {
    case PatAsg(pvar, pterm) =>
      if (obj.asgp) pterm.patmatch_pexpr(obj.term, pvar.patmatch_var(obj.vari, mt)) else fail
    case PatRasg(pvar) =>
      if (obj.rasgp) pvar.patmatch_var(obj.vari, mt) else fail
    case PatCasg(pvar, pterm) =>
      if (obj.casgp) pterm.patmatch(obj.chooseterm, pvar.patmatch_var(obj.vari, mt)) else fail
  }
}
