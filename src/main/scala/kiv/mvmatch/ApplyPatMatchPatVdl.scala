/*
 * Instantiates a variable-declaration list pattern: a metavariable gives its bound list, and the
 * three-part form puts that list between the instantiated declarations.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Vdecl

trait ApplyPatMatchPatVdl { self: PatVdl =>
  def apply_patmatch(mt: MVMatch): List[Vdecl] = this match {
    case vdlmv: Vdlmv => getMatchingVdl(mt, vdlmv)
    case PatVdl1(pvdl) => pvdl.map(_.apply_patmatch(mt))
    case PatVdl3(pvdl1, vdlmv, pvdl2) =>
      pvdl1.map(_.apply_patmatch(mt)) ::: getMatchingVdl(mt, vdlmv) ::: pvdl2.map(_.apply_patmatch(mt))
  }
}
