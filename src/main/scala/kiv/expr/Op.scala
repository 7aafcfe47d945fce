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
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_op(container, pos, this)
}
