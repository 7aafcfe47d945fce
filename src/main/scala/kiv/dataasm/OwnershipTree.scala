/*
 * Arranges ownership entries into one tree per guarded state variable, nesting each entry below
 * the entry whose ownee its own ownee contains. createOwnershipTrees groups entries by guarded
 * state, sorts each group and inserts it into a fresh root; insert descends into the first
 * comprising child or appends a leaf. The buffers are mutated in place, so trees are built first
 * and then queried through allOwnerships, weakOwnerships and matchOwnershipTree.
 */
package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.printer.Prettyprint.xformat
import kiv.util.Typeerror

import scala.collection.mutable

/**
 * Children are kept in insertion order; insert appends to this buffer and matchOwnershipTree scans
 * it.
 */
sealed abstract class OwnershipTree(val root: Expr) {
  val subOwnerships: mutable.ArrayBuffer[ExprOwnershipTree] =
    mutable.ArrayBuffer()
  def comprisesOwnershipOf(subExpr: ExprOwnedBy): Boolean
  def allOwnerships: List[ExprOwnedBy]
  def weakOwnerships: List[ExprOwnedBy]
  def isWeakOwnership: Boolean
  /**
   * Searches children in insertion order, depth first, returning the first subtree whose entry
   * matches expr, or None if none does.
   */
  def matchOwnershipTree(expr: Expr): Option[ExprOwnershipTree] =
    subOwnerships.foldLeft(None: Option[ExprOwnershipTree])(
      (optRes: Option[ExprOwnershipTree], tree: ExprOwnershipTree) =>
        if (optRes.isDefined)
          optRes
        else
          tree.matchOwnershipTree(expr),
    )
  /**
   * Throws a Typeerror when the entry does not belong under this node; otherwise it goes into the
   * first child that comprises it, or becomes a new leaf.
   */
  def insert(newOwnedExpr: ExprOwnedBy): Unit = {
    if (!comprisesOwnershipOf(newOwnedExpr)) {
      throw Typeerror(
        xformat(
          "Trying to insert an ExprOwnedBy in an OwnershipTree, but ownee ~A of ExprOwnedBy is not a substructure of this tree (~A).",
          newOwnedExpr.ownee,
          root,
        ),
      )
    }
    val insertIdx: Int =
      subOwnerships.indexWhere(ownerTree =>
        ownerTree.comprisesOwnershipOf(newOwnedExpr),
      )
    if (insertIdx == -1) {
      subOwnerships += ExprOwnershipTree(newOwnedExpr)
    } else {
      subOwnerships(insertIdx).insert(newOwnedExpr)
    }
  }
}

case class ExprOwnershipRoot(guardedstate: Xov)
    extends OwnershipTree(guardedstate) {
  override def comprisesOwnershipOf(subExpr: ExprOwnedBy): Boolean =
    subExpr.ownsSubstructureOf(guardedstate)
  override def allOwnerships: List[ExprOwnedBy] =
    subOwnerships.toList.flatMap(_.allOwnerships)
  override def weakOwnerships: List[ExprOwnedBy] =
    subOwnerships.toList.flatMap(_.weakOwnerships)
  override def isWeakOwnership: Boolean = subOwnerships.exists(_.isWeakOwnership)
}
case class ExprOwnershipTree(ownedExpr: ExprOwnedBy)
    extends OwnershipTree(ownedExpr.ownee) {
  override def comprisesOwnershipOf(subExpr: ExprOwnedBy): Boolean =
    subExpr.ownsSubstructureOf(ownedExpr)
  override def allOwnerships: List[ExprOwnedBy] =
    ownedExpr :: subOwnerships.toList.flatMap(_.allOwnerships)
  /**
   * A leaf contributes nothing; a node with children adds itself before its descendants' inner
   * nodes.
   */
  override def weakOwnerships: List[ExprOwnedBy] =
    if (subOwnerships.isEmpty)
      List()
    else
      ownedExpr :: subOwnerships.toList.flatMap(_.weakOwnerships)
  override def isWeakOwnership: Boolean = subOwnerships.nonEmpty
  /**
   * This node's entry is checked before its children, so the shallowest matching entry on a path
   * wins.
   */
  override def matchOwnershipTree(expr: Expr): Option[ExprOwnershipTree] =
    if (ownedExpr.matches(expr))
      Some(this)
    else
      super.matchOwnershipTree(expr)
}
object OwnershipTree {
  def createOwnershipTrees(
      ownedExprs: List[ExprOwnedBy],
  ): List[ExprOwnershipRoot] = {
    val guardedStates: List[Xov] = ownedExprs.map(ei => ei.guardedstate).distinct
    val groupedOwnedExprs: Map[Xov, List[ExprOwnedBy]] =
      ownedExprs.groupBy(ei => ei.guardedstate)
    val ownershipTrees: List[ExprOwnershipRoot] =
      guardedStates.map { guardedstate: Xov =>
        val owneds: List[ExprOwnedBy] = groupedOwnedExprs(guardedstate)
        // Key counts entries whose ownee this one strictly contains; with f and g instance
        // operations, ownees x, f(x), g(f(x)) get keys 0, 1, 2, so parents are inserted first and
        // the tree becomes root, x, f(x), g(f(x)).
        val sortedOwneds: List[ExprOwnedBy] =
          owneds.sortBy(o =>
            owneds.count(x => o.ownsSubstructureOf(x) && !x.ownsSubstructureOf(o)),
          )
        val root: ExprOwnershipRoot = ExprOwnershipRoot(guardedstate)
        sortedOwneds.foreach((newOwnedExpr: ExprOwnedBy) =>
          root.insert(newOwnedExpr),
        )
        root
      }
    ownershipTrees
  }
}
