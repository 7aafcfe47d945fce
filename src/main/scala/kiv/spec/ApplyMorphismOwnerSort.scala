/*
 * Renames the owner sort and its read, write and rely predicates with the morphism.
 */
package kiv.spec

import kiv.dataasm.OwnerSort

trait ApplyMorphismOwnerSort { this: OwnerSort =>

  def apply_morphism(morphism: Morphism): OwnerSort =
    OwnerSort(owner.ap_morphism(morphism), readp.ap_morphism_op(morphism), writep.ap_morphism_op(morphism),
              rely.ap_morphism_op(morphism))
}
