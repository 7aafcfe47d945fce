/*
 * Renders the right-hand side of an operation mapping, which is either a procedure or an
 * expression.
 */
package kiv.latex

import kiv.module._

import kiv.latex.LatexSym._

trait LatexSpecificationExprorproc
{
  this : Exprorproc =>
    // Procedures go through the generic latex conversion; expressions use their own latex_expr.
    def latex_exprorproc = if (isprocp) latex(proc) else expr.latex_expr
  
}
