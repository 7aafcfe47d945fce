package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.Apl
import kiv.util.Basicfuns._

trait ApplyPatMatchPatApl { self: PatApl =>
  /**
   * Fails unless every output parameter instantiates to a variable, as in the compiled version.
   */
  def apply_patmatch(mt: MVMatch): Apl = {
    val avalueparams = patavalueparams.map(_.apply_patmatch(mt))
    val avarparams = patavarparams.map(_.apply_patmatch(mt))
    val aoutparams = pataoutparams.map(_.apply_patmatch(mt))
    if (!aoutparams.forall(_.xovp)) fail
    else Apl(avalueparams, avarparams, aoutparams)
  }
}
