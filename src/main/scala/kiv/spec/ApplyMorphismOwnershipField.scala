/*
 * Renames the field and, if present, its ownership predicate with the morphism.
 */
package kiv.spec

import kiv.dataasm.OwnershipField

trait ApplyMorphismOwnershipField { this: OwnershipField =>

  def apply_morphism(morphism: Morphism): OwnershipField =
    OwnershipField(field.apply_morphism(morphism), predicate.map(_.ap_morphism_op(morphism)))
}
