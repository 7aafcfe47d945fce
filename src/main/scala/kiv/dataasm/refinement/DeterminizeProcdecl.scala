package kiv.dataasm.refinement

import kiv.prog._

trait DeterminizeProcdecl { self : Procdecl =>

  /**
   * The declaration with a determinized body (see DeterminizeProg); this when nothing changed.
   */
  def dtrminize : Procdecl = {
    val sprog = prog.dtrminize
    if (sprog eq prog) this else Procdecl(proc, fpl, sprog)
  }
}
