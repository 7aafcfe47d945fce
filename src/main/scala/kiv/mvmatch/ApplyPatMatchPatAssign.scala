package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.{Asg, Assign, Casg, Rasg}
import kiv.util.Basicfuns._

trait ApplyPatMatchPatAssign { self: PatAssign =>
  /**
   * Variable and term must have the identical type object, as in the compiled version.
   */
  def apply_patmatch(mt: MVMatch): Assign = this match {
    case PatAsg(pvar, pterm) =>
      val svar = pvar.apply_patmatch_var(mt)
      val sterm = pterm.apply_patmatch(mt)
      if (!(svar.typ eq sterm.typ)) fail else Asg(svar, sterm)
    case PatRasg(pvar) => Rasg(pvar.apply_patmatch_var(mt))
    case PatCasg(pvar, pterm) =>
      val svar = pvar.apply_patmatch_var(mt)
      val sterm = pterm.apply_patmatch(mt)
      if (!(svar.typ eq sterm.typ)) fail else Casg(svar, sterm)
  }
}
