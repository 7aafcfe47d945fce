package kiv.prog

import kiv.expr._
import kiv.util._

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
