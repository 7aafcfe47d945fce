/*
 * Threads the accumulator through a handler's program; the exception in OpHandler contributes
 * nothing.
 */
package kiv.expr

import kiv.prog._

trait AllvarsExceptionHandler {
  self : ExceptionHandler =>

  def allvrs(vars : List[Xov]) : List[Xov] = {
    this match {
      case OpHandler(e, p) => p.allvrs(vars)
      case DefaultHandler(p) => p.allvrs(vars)
    }
  }

}
