/*
 * Groups an owner type with its read, write and rely operations.
 */
package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.spec._

case class OwnerSort(owner: Type, readp: Op, writep: Op, rely: Op)
    extends ApplyMappingOwnerSort
    with ApplyMorphismOwnerSort {}
