/*
 * Converts a declaration to its Pat form: the variable always goes through mvtize_h, and an
 * initial value through mvtize_h_pexpr.
 */
package kiv.expr

import kiv.mvmatch.{PatRvardecl, PatVardecl, Termmv, PatVdecl}
import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait VariablesVdecl { this: Vdecl =>
  def mvtize_tlvdecl_h(ali: List[(Xov, Termmv)]): PatVdecl = this match {
    case Vardecl(_, term) => PatVardecl(vari.mvtize_h(ali), term.mvtize_h_pexpr(ali))
    case Rvardecl(_) => PatRvardecl(vari.mvtize_h(ali))
  }
}
