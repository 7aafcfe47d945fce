/*
 * Pairs an ownee symbol with its owner expression, guarded state variables and optional predicate.
 */
package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.spec._

case class ASMOwnedBy1(
    ownee: Symbol,
    owner: Expr,
    guardedstate: List[Xov],
    predicate: Option[Op],
) extends ApplyMappingASMOwnedBy1
    with ApplyMorphismASMOwnedBy1 {}
