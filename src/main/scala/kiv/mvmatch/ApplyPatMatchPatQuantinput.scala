/*
 * Instantiates a quantifier-input pattern as a program, a term list, or an extended term list
 * whose abort, discard and computed fields are copied as they stand.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.rule.{Extquanttermlist, Quantinput, Quantprog, Quanttermlist}

trait ApplyPatMatchPatQuantinput { self: PatQuantinput =>
  def apply_patmatch(mt: MVMatch): Quantinput = this match {
    case PatQuantprog(pprog) => Quantprog(pprog.apply_patmatch(mt))
    case PatQuanttermlist(pterms) => Quanttermlist(pterms.map(_.apply_patmatch(mt)))
    case PatExtquanttermlist(pterms, abort, discard, computed) =>
      Extquanttermlist(pterms.map(_.apply_patmatch(mt)), abort, discard, computed)
  }
}
