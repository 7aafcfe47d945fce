package kiv.mvmatch

import kiv.expr.{ExceptionSpecification, OpExceptionSpecification}
import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

trait PatMatchingPatExceptionSpecification { self: PatExceptionSpecification =>
  /**
   * An operation specification matches only an operation specification (operation first, then
   * formula); a default specification matches only a default one.
   */
  def patmatch(obj: ExceptionSpecification, mt: MVMatch): MVMatch = this match {
    case PatOpExceptionSpecification(pop, pexpr) =>
      if (obj.opexceptionp) pexpr.patmatch(obj.fma, pop.patmatch(obj.asInstanceOf[OpExceptionSpecification].op, mt))
      else fail
    case PatDefaultExceptionSpecification(pexpr) =>
      if (!obj.opexceptionp) pexpr.patmatch(obj.fma, mt) else fail
  }
}
