/*
 * Applies remnumexpr to a handler's program and wraps the result in a new handler of the same
 * kind, even when nothing changed.
 */
package kiv.expr

import kiv.prog.{DefaultHandler, ExceptionHandler, OpHandler}

trait RemnumexprExceptionHandler {this: ExceptionHandler =>
  def remnumexpr: ExceptionHandler =
    this match {
      case OpHandler(op1,p1) => {
        val sprog=p1.remnumexpr
        OpHandler(op1,sprog)
      }
      case DefaultHandler(p1) => {
        val sprog=p1.remnumexpr
        DefaultHandler(sprog)
      }
    }
}
