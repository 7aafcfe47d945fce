package kiv.dataasm.refinement

import kiv.prog._

trait LinearizeProcdecl { self : Procdecl =>
  /**
   * The declaration with a linearized body (see Linearize); this when nothing changed.
   */
  def linrize : Procdecl = {
    val sprog = prog.linrize
    if (sprog eq prog) this else Procdecl(proc, fpl, sprog)
  }
}
