/*
 * Rewrites the expression of an operation-specific or default exception specification and keeps
 * the operation, returning this when the rewritten expression is the same reference.
 */
package kiv.prog                             //Calls-to-choose

import kiv.expr._

trait CallstoChooseExceptionSpecification {
  this: ExceptionSpecification =>

  def calls_to_choose(ps: List[(Proc, Xov)]): ExceptionSpecification = this match {
    case OpExceptionSpecification(op,expr) => {
      val res = expr.calls_to_choose(ps)
      if(res eq expr) this else OpExceptionSpecification(op, res)
    }
    case DefaultExceptionSpecification(expr) => {
      val res = expr.calls_to_choose(ps)
      if(res eq expr) this else DefaultExceptionSpecification(res)
    }
  }
}
