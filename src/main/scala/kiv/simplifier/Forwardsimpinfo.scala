/*
 * Bundles a set of forward rules with the formulas already forwarded; the empty value takes a
 * Datasimpstuff's forward rules and no formulas.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.rewrite.Forwardrules
import kiv.util.KivType

case class Forwardsimpinfo(theforwardrules : Forwardrules,
			   alreadyforwardedfmas : List[Expr]) extends KivType {
  def forwardsimpinfop = true
}

object Forwardsimpinfo{
  def empty_forwardsimpinfo(simpstuff : Datasimpstuff) =
    Forwardsimpinfo(simpstuff.forwardrules, List())
}
