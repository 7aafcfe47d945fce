/*
 * Collects the top specification, its free generators, its variables and rspb from the given
 * Devinfo into locals.
 */
package kiv.rule

import kiv.kivstate.Devinfo

object MatchRule {
  def somefun(devinfo : Devinfo): Unit = {
    val topspec		= devinfo.devinfotopspec
    val rspb		= devinfo.rspb
    // Keeps only the generators whose freep flag is set.
    val consts		= devinfo.devinfotopspec.specgens filter (_.freep)
    val topvars		= topspec.specvars
    val pats        = topvars

    ???
  }
}
