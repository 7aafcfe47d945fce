/*
 * RefinementStepData case class that overrides label and action and adds no further fields.
 */
package kiv.automaton

import kiv.expr._

case class RefinementStepDataGlobal(override val label : String, override val action : Expr) extends RefinementStepData
