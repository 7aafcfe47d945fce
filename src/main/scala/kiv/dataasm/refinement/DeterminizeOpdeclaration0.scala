package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.prog._

trait DeterminizeOpdeclaration0 { self : Opdeclaration0 =>

  /**
   * Determinizes the declared procedure: nondeterministic choices are decided by fresh flexible
   * variables, which must avoid all variables of the declaration. Gives the new declaration and
   * the procedure with the fresh variables it needs.
   */
  def determinize : (Opdeclaration0, (Proc, List[Xov])) = {
    val dtrm = _root_.kiv.dataasm.refinement.determinize
    dtrm.dtrm_init
    dtrm.dtrm_append_forbs(allvars)
    val sprocdecl = declprocdecl.dtrminize
    val newvars = dtrm.get_dtrmvars.reverse
    val sdecl = if (sprocdecl eq declprocdecl) this else Opdeclaration0(declname, sprocdecl, decltype, contract, declcomment)
    (sdecl, (declproc, newvars))
  }
}
