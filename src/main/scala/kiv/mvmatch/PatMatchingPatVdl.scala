package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Vdecl

trait PatMatchingPatVdl { self: PatVdl =>
  /**
   * A list metavariable binds the whole list; PatVdl3 binds the part between its fixed patterns.
   */
  def patmatch(obj: List[Vdecl], mt: MVMatch): MVMatch = this match {
    case vdlmv: Vdlmv => add_vdlmatch_to_patmatch(mt, vdlmv, obj)
    case PatVdl1(pvdl) => PatMatching.patmatch_list[PatVdecl, Vdecl](pvdl, obj, mt, (p, v, m) => p.patmatch(v, m))
    case PatVdl3(pvdl1, vdlmv, pvdl2) =>
      PatMatching.patmatch_simplelist[PatVdecl, Vdecl](pvdl1, pvdl2, obj, mt, (p, v, m) => p.patmatch(v, m),
        (m, middle) => add_vdlmatch_to_patmatch(m, vdlmv, middle))
  }
}
