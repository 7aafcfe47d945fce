package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.spec._

/** Additional specification information for fields in the data model.*/
case class OwnershipField(field: Expr, predicate: Option[Op])
    extends ApplyMappingOwnershipField
    with ApplyMorphismOwnershipField {}
