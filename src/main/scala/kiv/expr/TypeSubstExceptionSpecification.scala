package kiv.expr

/**
 * Substitutes only the exception formula and leaves the operator of an op-specific case untouched.
 * It always builds a new specification.
 */
trait TypeSubstExceptionSpecification { self : ExceptionSpecification =>
  def tysubst(tysub : Map[TyOv, Type]) : ExceptionSpecification = self match {
    case OpExceptionSpecification(op, fma)=> OpExceptionSpecification(op, fma.tysubst(tysub))
    case DefaultExceptionSpecification(fma)=> DefaultExceptionSpecification(fma.tysubst(tysub))
  }
}
