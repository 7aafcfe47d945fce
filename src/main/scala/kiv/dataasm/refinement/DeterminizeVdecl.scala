/*
 * Determinizes a Vardecl's initial term, reusing it when unchanged; Rvardecl passes through.
 */
package kiv.dataasm.refinement

import kiv.prog._

trait DeterminizeVdecl { self : Vdecl =>

  def dtrminize : Vdecl =
    this match {
      case Vardecl(vari, term) =>
        val sterm = term.dtrminize
        if(term eq sterm) this
        else Vardecl(vari,sterm)
      case Rvardecl(_) => this
    }

}
