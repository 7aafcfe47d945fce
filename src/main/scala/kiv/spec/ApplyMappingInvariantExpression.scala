/*
 * Maps an invariant expression: the formula must map to one expression and each quantified
 * variable to one variable.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.dataasm._

trait ApplyMappingInvariantExpression { this : InvariantExpression =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : InvariantExpression =
    InvariantExpression(expr.apply_mapping_expr_simple(mapping,genvars,actvars),quantified.map(_.apply_mapping_xov(hmap)))

}
