package kiv.parser

import kiv.expr.{Expr, Op, OpXovConstrs, Type}

/**
 * An operation definition of a signature: its type (resolved) and the type as written, priority,
 * optional domain (of a partial operation) and comment. Its operation is the cached one: equal
 * operations are the identical object (morphisms find an operation by identity).
 */
case class PreSigOp(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prio: Int, optdomain: Option[Expr],
                    comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Option(pretype).toList
  def toOp: Op = OpXovConstrs.mkcachedop(symloc.sym, typ, prio, optdomain)
}
