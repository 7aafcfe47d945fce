/*
 * Bundles the rules a data simplifier works with: a simp list, a Selvarterm, forward rules, an
 * optional bag simp list and the deasy expression lists.
 */
package kiv.simplifier

import kiv.util._
import kiv.rewrite._
import kiv.expr.Expr

case class Datasimpstuff(dsimplist : Simpllist, selvt : Selvarterm, forwardrules : Forwardrules,
			                    bagsimplist: Option[Simpllist], deasyrules: (List[Expr], List[(Expr, Boolean)])) extends KivType with GenerateRulesDatasimpstuff

object Datasimpstuff {
 /**
  * A default with nothing to apply: null lists, no Selvarterm, no bag list, and Nil for both deasy
  * lists.
  */
 val datanosimp = Datasimpstuff(Simpllist.null_simpllist, 
                                       Selvarterm.noselvarterm, 
                                       Forwardrules.null_forwardrules,
                                       None, (Nil, Nil))                                                 
}
