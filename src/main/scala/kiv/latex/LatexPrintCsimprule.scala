package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.simplifier.Csimprule

/**
 * LaTeX output of the simplifier rules used in a proof (one line of a list each).
 */
trait LatexPrintCsimprule {
  self: Csimprule =>

  /**
   * The rule as a paragraph: its name (for named rules that have one) and its goal (a sequent
   * ends with an empty line, so no line break follows it).
   */
  def latex_csimprule: String = {
    val name =
      if ((csimpnamedseqp || csimpnamedseqwithfeaturep || csimpnamedforwardp) && thecsimpname != "")
        lformat("~A: ", LatexSym.latex(thecsimpname))
      else ""
    lformat("~A~A", name, toLemmagoal.latex_goal(false))
  }
}
