/*
 * AxiomData case class with a label, a next component label, an action, a PExpr alpha and an
 * abstractableAction flag.
 */
package kiv.automaton

import kiv.expr._

case class AxiomDataProgStep(label : String, nextCompLabel : String, action : Expr, alpha : PExpr, abstractableAction : Boolean) extends AxiomData
