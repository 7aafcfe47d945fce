package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

/**
 * Renders a constructor selector for data sort definitions and provides its symbol-comment pair.
 */
trait LatexSpecificationSelector
{
  this : Selector =>
    // Gives "sym : target prio;"; the argument sort is left out because it is always the data sort
    // being defined.
    def latex_selectordef = {val lsym = selectorfct.latex_fctprddef_sym;
    val lprio = selectorfct.latex_fctprddef_prio(false);
    lformat("~A : ~A ~A;", lsym,
	    selectorfct.targettype.latex_type, 
	    lprio) }
 
    // Pair of the selector's LaTeX symbol and its comment, collected by cdef_symcomments.
    def sel_symcomment = (latex(selectorfct), latex(selectorcomment))
  
}
