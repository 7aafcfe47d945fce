/*
 * RefinementStepData case class overriding label and action, and adding nextLabel and an indeterm
 * flag.
 */
package kiv.automaton

import kiv.expr._

case class RefinementStepDataLabel(override val label : String, override val action : Expr, nextLabel : String, indeterm : Boolean) extends RefinementStepData
