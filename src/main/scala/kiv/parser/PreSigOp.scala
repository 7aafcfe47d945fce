package kiv.parser

import kiv.expr.{Expr, Op, Type}

/**
 * An operation definition of a signature: its type (resolved) and the type as written, priority,
 * optional domain (of a partial operation) and comment.
 */
case class PreSigOp(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prio: Int, optdomain: Option[Expr],
                    comment: StringAndLocation) extends PreSigEntry {
  def getAllPreTypes: List[PreType] = Option(pretype).toList
  def toOp: Op = Op(symloc.sym, typ, prio, optdomain)
}
