/*
 * Strips numexpr wrappers from the expression of an exception specification and keeps the
 * operator. It returns this when the expression comes back as the same object.
 */
package kiv.expr

trait RemnumexprExceptionSpecification{ this : ExceptionSpecification =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : ExceptionSpecification = this match {
    case OpExceptionSpecification(op, expr) =>
      val rexpr = expr.remnumexpr
      if (rexpr eq expr) this
      else OpExceptionSpecification(op, rexpr)
    case DefaultExceptionSpecification(expr) =>
      val rexpr = expr.remnumexpr
      if (rexpr eq expr) this
      else DefaultExceptionSpecification(rexpr)
  }
}
