/*
 * Renames only the formula of an exception specification. The op of an OpExceptionSpecification is
 * kept unchanged, and both cases always build a new object.
 */
package kiv.spec

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}
import kiv.spec.Morphism

trait ApplyMorphismExceptionSpecification {
  this: ExceptionSpecification =>
  def ap_morphism(morphism: Morphism): ExceptionSpecification =
    this match {
      case OpExceptionSpecification(op, fma) =>
        OpExceptionSpecification(op, fma.ap_morphism(morphism))
      case DefaultExceptionSpecification(fma) =>
        DefaultExceptionSpecification(fma.ap_morphism(morphism))
    }

}
