/*
 * Records an ownee expression owned by an owner under one guarded state variable, with helpers for
 * depth, substructure checks and matching the ownee against expressions.
 */
package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.spec._

case class ExprOwnedBy(
    ownee: Expr,
    owner: Expr,
    guardedstate: Xov,
    predicate: Option[Op],
) extends ApplyMappingExprOwnedBy
    with ApplyMorphismExprOwnedBy {
  def depth: Int = OwnedBy.depth(ownee)
  def ownsSubstructureOf(other: ExprOwnedBy): Boolean =
    ownsSubstructureOf(other.ownee)
  def ownsSubstructureOf(otherOwnee: Expr): Boolean =
    OwnedBy.ownsSubstructureOf(ownee, otherOwnee)
  def matches(expr: Expr): Boolean = {
    matchExpr(expr).isDefined
  }
  def matchExpr(expr: Expr): Option[List[(Xov, Expr)]] = {
    // Seeds the match with the guarded state bound to itself; matches is true exactly when this
    // yields Some.
    val alreadyMatched: Map[Xov, Xov] = Map() + ((guardedstate, guardedstate))
    expr.opt_acmatch_expr_old(ownee, alreadyMatched)
  }
}
