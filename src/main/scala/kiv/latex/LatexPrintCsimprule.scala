package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.simplifier.Csimprule

/**
 * LaTeX output of the simplifier rules used in a proof (one line of a list each).
 */
trait LatexPrintCsimprule {
  self: Csimprule =>

  /**
   * The rule as a line: its name (for named rules that have one) and its goal.
   */
  def latex_csimprule: String = {
    val name =
      if ((csimpnamedseqp || csimpnamedseqwithfeaturep || csimpnamedforwardp) && thecsimpname != "")
        lformat("~A: ", LatexSym.latex(thecsimpname))
      else ""
    lformat("~A~A\\\\~%", name, toLemmagoal.latex_goal(false))
  }
}
