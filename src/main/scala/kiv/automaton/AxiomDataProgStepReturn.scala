/*
 * AxiomData case class holding only two labels, an action and a post Expr.
 */
package kiv.automaton

import kiv.expr._

case class AxiomDataProgStepReturn(label : String, nextLabel : String, action : Expr, post : Expr) extends AxiomData
