package kiv.latex

import kiv.project.Unitname

/**
 * LaTeX output of unit names. The units are printed by the callers themselves (unit type and
 * LatexSym.latex of the name, see LatexProjectDevinfo); the trait gives them no members.
 */
trait LatexPrintUnitname {
  self: Unitname =>
}
