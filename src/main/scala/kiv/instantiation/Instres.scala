package kiv.instantiation

import kiv.expr.Expr
import kiv.util.KivType

/**
 * Result of an instance computation, the counterpart of Substres for instantiations:
 * notmatchedfmas are the formulas that were not matched (with their weights), instreslist the
 * instantiation, substresperfectp whether it instantiates all quantifiers, problemp whether it is a
 * complete (selected and closed) result; partial results have problemp false.
 */
case class Instres(notmatchedfmas: List[(Expr, Int)], instreslist: Instlist, substresperfectp: Boolean, problemp: Boolean)
    extends KivType with FindInstsBasicInstres {
  /** Like Substres.substrescompletep: the result is complete. */
  def substrescompletep: Boolean = problemp
  /** The instantiation of the result. */
  def instlist: Instlist = instreslist
}
