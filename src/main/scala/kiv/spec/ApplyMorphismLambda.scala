/*
 * Rebuilds a Lambda with each variable in vl and its body renamed.
 */
package kiv.spec

import kiv.expr.Lambda
import kiv.spec.Morphism

trait ApplyMorphismLambda {
  this: Lambda =>

  def apply_morphism_lambda(morphism: Morphism): Lambda =
    Lambda(vl map (_.ap_morphism_xov(morphism)), this.lambdaexpr.apply_morphism(morphism))

}
