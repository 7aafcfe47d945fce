/*
 * Determinizes the expression of an operation or default exception specification, keeping the
 * operation, and returns the original when the result is the same instance.
 */
package kiv.dataasm.refinement

import kiv.expr._

trait DeterminizeExceptionSpecification { self: ExceptionSpecification =>

  def dtrminize : ExceptionSpecification =
      this match {
        case OpExceptionSpecification(op, exexpr) =>
          val rexp = exexpr.dtrminize
          if(exexpr eq rexp) this
          else OpExceptionSpecification(op, rexp)
        case DefaultExceptionSpecification(exexpr) =>
          val rexp = exexpr.dtrminize
          if(exexpr eq rexp) this
          else DefaultExceptionSpecification(rexp)
      }
}
