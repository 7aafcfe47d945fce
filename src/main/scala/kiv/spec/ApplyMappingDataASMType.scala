/*
 * Maps the kind of a data ASM by rebuilding it with every part mapped. The sequential kind maps
 * its invariants and guarantee formulas. The concurrent kind also maps idle formulas, the
 * termination criterion, the ags, the owner, and the ownership hierarchies and invariant
 * expressions. It keeps isFinal. Guarantee and idle formulas use apply_mapping_expr_simple, so
 * each must map to a single expression.
 */
package kiv.spec

import kiv.expr.Xov

trait ApplyMappingDataASMType { this : DataASMType =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : DataASMType =
    this match {
      case SequentialDataASM(invariants, invarses, gua, guaes) =>
        SequentialDataASM(invariants.map(_.apply_mapping(mapping,genvars,actvars)),invarses.map(_.apply_mapping(mapping,genvars,actvars)),
          gua.apply_mapping_expr_simple(mapping,genvars,actvars),guaes.apply_mapping_expr_simple(mapping,genvars,actvars))
      case ConcurrentDataASM(isFinal, invariants, invarses, gua, guaes, idle, idles, termcrit, ags, owner, ownershipFields, exprOwnedByHierarchy,
      establishedExprOwnedByHierarchy, asmOwnedByHierarchy, invariantExpressions, establishedInvariantExpressions ) =>
        ConcurrentDataASM(isFinal,invariants.map(_.apply_mapping(mapping,genvars: List[Xov],actvars: List[Xov])),
          invarses.map(_.apply_mapping(mapping,genvars: List[Xov],actvars: List[Xov])),
          gua.apply_mapping_expr_simple(mapping,genvars,actvars), guaes.apply_mapping_expr_simple(mapping,genvars,actvars),
          idle.apply_mapping_expr_simple(mapping,genvars,actvars), idles.apply_mapping_expr_simple(mapping,genvars,actvars),
          termcrit.apply_mapping(mapping,genvars,actvars),
          ags.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)), owner.map(_.apply_mapping(mapping,hmap)),
          ownershipFields.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
          exprOwnedByHierarchy.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
          establishedExprOwnedByHierarchy.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
          asmOwnedByHierarchy.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
          invariantExpressions.map(_.apply_mapping(mapping,genvars,actvars,hmap)),
          establishedInvariantExpressions.map(_.apply_mapping(mapping,genvars,actvars,hmap)))
    }

}
