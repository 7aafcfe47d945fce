/*
 * Rewrites a handler's program and keeps its operation; a new handler is always built, even if the
 * program comes back unchanged.
 */
package kiv.prog                 //Calls-to-choose

import kiv.expr._

trait CallstoChooseExceptionHandler {
  this: ExceptionHandler =>

  def calls_to_choose(ps: List[(Proc, Xov)]): ExceptionHandler = this match {
    case OpHandler(op, prog) => {
      val sprog = prog.calls_to_choose(ps)
      OpHandler(op, sprog)
    }
    case DefaultHandler(prog) => {
      val sprog = prog.calls_to_choose(ps)
      DefaultHandler(sprog)
    }
  }
}
