/*
 * Maps an ownership field: the field must map to one expression and each predicate is mapped with
 * ap_hmap_op_simple.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.dataasm._

trait ApplyMappingOwnershipField { this : OwnershipField =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : OwnershipField =
    OwnershipField(field.apply_mapping_expr_simple(mapping, genvars, actvars),
      predicate.map(_.ap_hmap_op_simple(hmap)))
}
