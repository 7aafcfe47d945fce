/*
 * Holds an invariant expression together with its explicitly quantified variables.
 */
package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.spec._
import kiv.util.Primitive

case class InvariantExpression(expr: Expr, quantified: List[Xov])
    extends ApplyMappingInvariantExpression
    with ApplyMorphismInvariantExpression {
  /**
   * Pairs each free variable not listed in quantified with itself as an implicit binding.
   */
  def bound: List[(Xov, Xov)] =
    Primitive
      .detdifference_eq(expr.free, quantified)
      .map(v => (v, v)) //infer implicit bindings
}
