/*
 * Maps a lambda when each bound variable and the body map to single results.
 */
package kiv.spec

import kiv.expr.{Lambda, Xov}

trait ApplyMappingLambda { this: Lambda =>

  def apply_mapping_lambda(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : Lambda =
    Lambda(vl.map(_.apply_mapping_xov(hmap)),lambdaexpr.apply_mapping_expr_simple(mapping,genvars,actvars))

}
