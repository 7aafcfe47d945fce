/*
 * Rebuilds an InvariantExpression with its expression and each quantified variable renamed by the
 * morphism.
 */
package kiv.spec

import kiv.dataasm.InvariantExpression
import kiv.spec.Morphism

trait ApplyMorphismInvariantExpression {
  this: InvariantExpression  =>
  def apply_morphism(morphism: Morphism): InvariantExpression =
    InvariantExpression(expr.apply_morphism(morphism),
      quantified map (_.ap_morphism_xov(morphism)))

}
