/*
 * Renames the owner, the guarded state variables and the optional predicate with the morphism; the
 * ownee is kept.
 */
package kiv.spec

import kiv.dataasm.ASMOwnedBy1

trait ApplyMorphismASMOwnedBy1 { this: ASMOwnedBy1 =>

  def apply_morphism(morphism: Morphism): ASMOwnedBy1 =
    ASMOwnedBy1(ownee, owner.apply_morphism(morphism), guardedstate.map(_.ap_morphism_xov(morphism)),
                predicate.map(_.ap_morphism_op(morphism)))
}
