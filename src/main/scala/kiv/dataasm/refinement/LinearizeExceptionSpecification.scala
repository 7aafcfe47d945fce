/*
 * Linearizes the expression of an operation-specific or default exception specification. It
 * returns this object when linrize yields the identical expression, and otherwise rebuilds it with
 * the operation kept.
 */
package kiv.dataasm.refinement
import kiv.expr._

trait LinearizeExceptionSpecification { self: ExceptionSpecification =>
  def linrize:ExceptionSpecification= (this: ExceptionSpecification) match {
    case OpExceptionSpecification(op, expr) => {
      val rexpr=expr.linrize
      if (expr eq rexpr) this else OpExceptionSpecification(op, rexpr)
    }
    case DefaultExceptionSpecification(expr) => {
      val rexpr=expr.linrize
      if (expr eq rexpr) this else DefaultExceptionSpecification(rexpr)
    }
  }
}
