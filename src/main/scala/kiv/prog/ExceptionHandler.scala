package kiv.prog

import kiv.expr._
import kiv.util._
import kiv.dataasm.refinement.DeterminizeExceptionHandler

/**
 * Handler of a try-catch program: OpHandler catches one exception op, DefaultHandler all others.
 * typ is the type of the handler's program.
 */
abstract class ExceptionHandler extends KivType with DeterminizeExceptionHandler with AllvarsExceptionHandler
  with InstExceptionHandler with RemnumexprExceptionHandler with CallstoChooseExceptionHandler
  with EqualmodAssertionsExceptionHandler {
  def op: Op
  def prog: PExpr
  def typ: Type
  def ophandlerp: Boolean = this.isInstanceOf[OpHandler]
}


case class OpHandler(op: Op, prog: PExpr) extends ExceptionHandler {
  def typ = prog.typ
}

case class DefaultHandler(prog: PExpr) extends ExceptionHandler {
  def typ = prog.typ
  /**
   * No op exists here; calling it always throws Typeerror.
   */
  def op: Op = throw Typeerror("DefaultHandler.op undefined")
}
