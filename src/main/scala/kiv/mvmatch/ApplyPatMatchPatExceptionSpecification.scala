/*
 * Instantiates an exception-specification pattern by instantiating its parts and rebuilding the
 * same kind. The operation case keeps the operation and the expression paired, and the default
 * case has only the expression.
 */
package kiv.mvmatch

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}
import kiv.mvmatch.Mv._

trait ApplyPatMatchPatExceptionSpecification { self: PatExceptionSpecification =>
  def apply_patmatch(mt: MVMatch): ExceptionSpecification = this match {
    case PatOpExceptionSpecification(pop, pexpr) => OpExceptionSpecification(pop.apply_patmatch(mt), pexpr.apply_patmatch(mt))
    case PatDefaultExceptionSpecification(pexpr) => DefaultExceptionSpecification(pexpr.apply_patmatch(mt))
  }
}
