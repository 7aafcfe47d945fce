/*
 * Rebuilds an ASMOwnedBy1 under a mapping: the owner must map to one expression and each guarded
 * state variable to one variable.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.dataasm._

trait ApplyMappingASMOwnedBy1 { this : ASMOwnedBy1 =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) : ASMOwnedBy1 = ASMOwnedBy1(ownee,owner.apply_mapping_expr_simple(mapping,genvars,actvars),
    guardedstate.map(_.apply_mapping_xov(hmap)),predicate.map(_.ap_hmap_op_simple(hmap)))

}
