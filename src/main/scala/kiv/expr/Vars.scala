/*
 * Collects the Xov values of expression lists and exception specifications by threading one
 * accumulator list through each element's vrs.
 */
package kiv.expr

import kiv.util._
import Primitive._
import Destrfuns._

object Vars {

  def vars_exprlist(tli : List[Expr]) : List[Xov] = 
    nreverse(adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), tli, Nil))

  def vars_pexprlist(tli : List[PExpr]) : List[Xov] = 
    nreverse(adjoinmap((x: PExpr, v: List[Xov]) => x.vrs(v), tli, Nil))

  /**
   * Each specification contributes only its formula; the operation part of
   * OpExceptionSpecification adds nothing.
   */
  protected[expr] def exceptions_vrs(vars : List[Xov], exceptions : List[ExceptionSpecification]) =
    exceptions.foldLeft(vars)((vars, exception) => exception match {
        case OpExceptionSpecification(_, fma) => fma.vrs(vars)
        case DefaultExceptionSpecification(fma) => fma.vrs(vars)
    })

}
