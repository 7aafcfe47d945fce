/*
 * Matches a quantifier-input pattern against a concrete Quantinput, passing the binding map mt
 * through each sub-match and returning the extended map. Program inputs use program matching, term
 * lists are matched element by element, and mismatched kinds reach fail.
 */
package kiv.mvmatch

import kiv.expr.Expr
import kiv.mvmatch.Mv._
import kiv.rule.{Extquanttermlist, Quantinput, Quantprog, Quanttermlist}
import kiv.util.Basicfuns._

trait PatMatchingPatQuantinput { self: PatQuantinput =>
  /**
   * The kind must agree; the flags of an extended term list must be equal.
   */
  def patmatch(obj: Quantinput, mt: MVMatch): MVMatch = (this, obj) match {
    case (PatQuantprog(pprog), Quantprog(prog)) => pprog.patmatch_pexpr(prog, mt)
    case (PatQuanttermlist(pterms), Quanttermlist(terms)) =>
      PatMatching.patmatch_list[PatExpr, Expr](pterms, terms, mt, (p, e, m) => p.patmatch(e, m))
    case (PatExtquanttermlist(pterms, pabort, pdiscard, pcomputed), Extquanttermlist(terms, abort, discard, computed))
      // The flags are compared by equality and never matched, so they bind nothing.
      if pabort == abort && pdiscard == discard && pcomputed == computed =>
      PatMatching.patmatch_list[PatExpr, Expr](pterms, terms, mt, (p, e, m) => p.patmatch(e, m))
    case _ => fail
  }
}
