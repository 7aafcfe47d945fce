/*
 * Wraps a list of pattern entries and renders them as text, a "patterns" header followed by each
 * entry's pp_modspec output.
 */
package kiv.heuristic

import kiv.signature._
import kiv.printer.Prettyprint._
import kiv.util.KivType

object PatternEntries {
  def empty_patternentries: PatternEntries = PatternEntries(List())
}

case class PatternEntries(patternentries :List[PatternEntry]) extends KivType with CurrentsigPatternEntries{
  def print_patternentries: String = {
    val modli = patternentries
    val ergli = modli.map(_.pp_modspec)
    // In Common Lisp-style directives, ~% breaks a line, and ~{~A~^~%~} prints each entry with a
    // line break only between entries.
    xformat("patterns ~%~%~{~A~^~%~}", ergli)
  }
}
