/*
 * Carries an induction rule's type, pre- and postcondition, induction variable, substitution and
 * predicate; the induction flag answers true and printing goes to the environment's induction
 * handler.
 */
package kiv.rule

import kiv.instantiation.Substlist
import kiv.expr.{Expr,Op}
import kiv.printer.{Prepenv, Prepobj}



/*
Induction arguments.
 */

case class Indhyparg(override val indtype: Inductiontype, override val precond: Expr, override val postcond: Expr,
                     override val indvar: Expr, override val indsubst: Substlist, override val indpred: Op) extends Rulearg               
{
  override def indhypargp: Boolean = true

  override def prep(container : Any, pos : Int, pe: Prepenv): Prepobj = pe.prep_indhyparg(container, pos, this)
}
