package kiv.latex

import kiv.heuristic.PatternEntry

/**
 * LaTeX output of pattern entries. Pattern entries are printed as text (pp_modspec, see
 * PatternEntries.print_patternentries); the trait gives them no members.
 */
trait LatexPrintPatternEntry {
  self: PatternEntry =>
}
