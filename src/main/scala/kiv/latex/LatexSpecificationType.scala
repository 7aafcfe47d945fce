/*
 * Renders types as LaTeX: sorts by name and function types as argument types joined by $\times$
 * with an arrow to the result. Argument types always use the parenthesized basic form, so a nested
 * function type cannot be misread.
 */
package kiv.latex

import kiv.expr._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

trait LatexSpecificationType {
  this: Type =>
  /**
   * Example: an argument of type nat × nat → bool gives "(nat $\times$ nat \Imp bool)".
   */
  def latex_basictype: String =
    if (sortp) latex(this) else lformat("(~{~A~^ $\\times$ ~} \\Imp ~A)", typelist.map(x => x.latex_basictype), typ.latex_type)

  /**
   * Same as latex_basictype but without outer parentheses, for top-level positions such as
   * declaration targets.
   */
  def latex_type: String = if (sortp) latex(this) else lformat("~{~A~^ $\\times$ ~} \\Imp ~A", typelist.map(x => x.latex_basictype), typ.latex_type)
}
