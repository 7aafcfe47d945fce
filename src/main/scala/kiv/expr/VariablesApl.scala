/*
 * Builds a PatApl from an Apl by running every actual parameter through mvtize with ali.
 */
package kiv.expr

import kiv.mvmatch.{PatApl, Termmv}
import kiv.prog.Apl

trait VariablesApl { this: Apl =>
  def mvtize_tlapl_h(ali: List[(Xov, Termmv)]): PatApl =
    PatApl(avalueparams.map(_.mvtize_h_pexpr(ali)),
      avarparams.map(_.mvtize_h(ali)),
      aoutparams.map(_.mvtize_h(ali)))
}
