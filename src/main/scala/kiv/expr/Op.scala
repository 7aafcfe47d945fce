package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.ApplyMorphismOp

/**
 * A declared operation: symbol, type, priority and, for a partial operation, its domain.
 */
@SerialVersionUID(123L)
case class Op(override val opsym: Symbol, override val typ: Type, override val prioint: Int,
              override val optdomain: Option[Expr]) extends NumOp with ApplyMorphismOp {
  override def opp = true
  override def totalopp: Boolean = optdomain.isEmpty
  override def partialopp: Boolean = optdomain.nonEmpty
  /** A binary predicate on one sort, as the order predicates of a well-founded order are. */
  def is_less_pred: Boolean = prdp() && argtypes.length == 2 && argtypes.head == argtypes(1)

  /**
   * For the declarations this, ops of one overloaded symbol (in this order): the operations of ops
   * that conflict with an earlier one. Two operations conflict when an application cannot tell them
   * apart by the types of its arguments: their argument types are equal or one is an instance of
   * the other; for an outfix symbol (written with brackets only) already when they take the same
   * number of arguments.
   */
  def confl_ops_loop(ops: List[Op], outfixp: Boolean): List[Op] = {
    def argtys(op: Op): Type = if (op.typ.funtypep) Type.mktupty(op.typ.typelist) else op.typ
    def conflict(op1: Op, op2: Op): Boolean =
      if (outfixp) op1.argtypes.length == op2.argtypes.length
      else op1.argtypes.length == op2.argtypes.length &&
        (argtys(op1).typematch(argtys(op2)).nonEmpty || argtys(op2).typematch(argtys(op1)).nonEmpty)
    ops.foldLeft((List[Op](this), List[Op]())) { case ((earlier, confl), op) =>
      (earlier :+ op, if (earlier.exists(conflict(_, op))) confl :+ op else confl)
    }._2
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_op(container, pos, this)
}
