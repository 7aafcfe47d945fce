/*
 * Builds a new ExprOwnedBy with ownee, owner, guarded state variable and each predicate operator
 * renamed by the morphism.
 */
package kiv.spec

import kiv.dataasm.ExprOwnedBy
import kiv.spec.Morphism

trait ApplyMorphismExprOwnedBy {
  this: ExprOwnedBy =>
  def apply_morphism(morphism: Morphism): ExprOwnedBy = ExprOwnedBy(ownee.apply_morphism(morphism),
    owner.apply_morphism(morphism), guardedstate.ap_morphism_xov(morphism),
    predicate map (_.ap_morphism_op(morphism)))

}
