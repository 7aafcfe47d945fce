/*
 * Renders a mapping body as LaTeX: the symbol maps first, then a rename block with the symbol
 * renamings if there are any.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import LatexSpecification._

trait LatexSpecificationMapping{this : Mapping =>
  def latex_mapping_intern = {
    // Without renamings only the joined symbol maps are returned; no rename heading is printed.
    if (symrenlist == List())
      latex_symmaps(symmaplist)
    else lformat("~A~%{\\bf rename}~% ~A", latex_symmaps(symmaplist), latex_symrens(symrenlist))
    }
}
