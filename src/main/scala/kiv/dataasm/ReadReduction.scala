package kiv.dataasm

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.AtomicMoverType
import kiv.util.KivType

/**
 * Pairs a mover type with an expression instead of a program.
 */
case class ReadReduction(movertype: AtomicMoverType, expr: Expr)
    extends KivType
    with Reduction {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_read_reduction(container, pos, this)
}
