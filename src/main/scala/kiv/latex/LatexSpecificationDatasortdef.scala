/*
 * Renders one data sort definition as a line of LaTeX and gathers the symbol-comment pairs for the
 * sort and all its constructors. Each constructor is rendered by latex_constructordef, and the
 * result is one entry of latex_datasortdefs.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.util._

import kiv.latex.LatexSym._

trait LatexSpecificationDatasortdef
{
  this : Datasortdef =>

    // The data sort's own comment comes first, followed by each constructor's pairs in declaration
    // order.
    def datasortdef_symcomments = ((latex(polysort), latex(datasortcomment))::Primitive.FlatMap((_ : Constructordef).cdef_symcomments, constructordeflist))

  /**
   * ":=" is used instead of "=" when datasortsetdefp is set.
   */
  def latex_datasortdef = {val so = polysort.tyco;
    val lco_defs = constructordeflist.map(_.latex_constructordef)
    // A single constructor gives "sort = c;". With several, the first follows "=" and each further
    // one starts a new LaTeX line beginning with $|$, which aligns the alternatives under each
    // other.
    if(lco_defs.length == 1) lformat("~A ~A ~A;\\\\~%", so.toType.latex_type, if(datasortsetdefp) ":=" else "=", lco_defs.head)
    else lformat("~A ~A\\tab{$|$}\\ ~A\\\\~%~{{} $|$\\tab{=}~A\\\\~%~}{} ;\\\\~%",
		 so.toType.latex_type, if(datasortsetdefp) ":=" else "=", lco_defs.head, lco_defs.tail)}
}
