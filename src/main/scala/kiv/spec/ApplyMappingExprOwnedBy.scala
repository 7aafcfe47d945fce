/*
 * Rebuilds an ExprOwnedBy under a mapping: ownee and owner must each map to one expression and the
 * guarded state to one variable.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.dataasm._

trait ApplyMappingExprOwnedBy { this : ExprOwnedBy =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : ExprOwnedBy = ExprOwnedBy(
    ownee.apply_mapping_expr_simple(mapping,genvars,actvars),owner.apply_mapping_expr_simple(mapping,genvars,actvars),
    guardedstate.apply_mapping_xov(hmap),predicate.map(_.ap_hmap_op_simple(hmap)))

}
