/*
 * Determinizes the program of an operation or default handler, and always builds a new handler
 * object.
 */
package kiv.dataasm.refinement

import kiv.prog._

trait DeterminizeExceptionHandler { self: ExceptionHandler =>

  def dtrminize : ExceptionHandler =
      this match {
        case OpHandler(op,p1) =>
          val sprog = p1.dtrminize
          OpHandler(op, sprog)
        case DefaultHandler(p1) =>
          val sprog = p1.dtrminize
          DefaultHandler(sprog)
      }
}
