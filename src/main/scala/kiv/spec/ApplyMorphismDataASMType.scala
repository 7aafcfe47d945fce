/*
 * Renames a data ASM description by applying the morphism to each invariant, guarantee, idle,
 * termination, owner and ownership component, and keeps the variant's shape.
 */
package kiv.spec

trait ApplyMorphismDataASMType { this: DataASMType =>

  def apply_morphism(morphism: Morphism): DataASMType = this match {
    // In the sequential variant the invariant lists are renamed element by element, and the two
    // guarantee values are renamed as wholes.
    case SequentialDataASM(invariants, invarses, gua, guaes) =>
      SequentialDataASM(invariants.map(_.apply_morphism(morphism)), invarses.map(_.apply_morphism(morphism)),
                        gua.apply_morphism(morphism), guaes.apply_morphism(morphism))
    // The concurrent variant copies isFinal unchanged.
    case ConcurrentDataASM(isFinal, invariants, invarses, gua, guaes, idle, idles, termcrit, ags, owner, ownershipFields,
                           exprOwnedByHierarchy, establishedExprOwnedByHierarchy, asmOwnedByHierarchy, invariantExpressions,
                           establishedInvariantExpressions) =>
      // gua, guaes, idle, idles and termcrit are renamed directly. Every other component is a
      // collection or option and is renamed element by element, in the original field order.
      ConcurrentDataASM(isFinal, invariants.map(_.apply_morphism(morphism)), invarses.map(_.apply_morphism(morphism)),
                        gua.apply_morphism(morphism), guaes.apply_morphism(morphism),
                        idle.apply_morphism(morphism), idles.apply_morphism(morphism),
                        termcrit.apply_morphism(morphism),
                        ags.map(_.apply_morphism(morphism)), owner.map(_.apply_morphism(morphism)),
                        ownershipFields.map(_.apply_morphism(morphism)),
                        exprOwnedByHierarchy.map(_.apply_morphism(morphism)),
                        establishedExprOwnedByHierarchy.map(_.apply_morphism(morphism)),
                        asmOwnedByHierarchy.map(_.apply_morphism(morphism)),
                        invariantExpressions.map(_.apply_morphism(morphism)),
                        establishedInvariantExpressions.map(_.apply_morphism(morphism)))
  }
}
