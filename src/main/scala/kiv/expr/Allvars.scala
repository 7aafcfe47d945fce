/*
 * Collects variables by folding an accumulator list, either over expressions or over the programs
 * inside exception specifications.
 */
package kiv.expr

import kiv.util._

object Allvars {
  def allvars_exprlist(tli : List[Expr]) : List[Xov] =
    // Each expression's allvars is merged in with detunion_eq; an empty list gives an empty
    // result.
    tli.foldLeft[List[Xov]](List())((poal, e) => Primitive.detunion_eq(poal, e.allvars))

  def exceptions_allvrs(vars : List[Xov], exceptions : List[ExceptionSpecification]) =
    (vars /: exceptions) (
    (a, s) =>  s match {
      case OpExceptionSpecification(e, p) => p.allvrs(a)
      case DefaultExceptionSpecification (p) => p.allvrs(a)
    })
}
