/*
 * Collects the LaTeX symbol-comment pairs of a signature into one flat list, in a fixed order:
 * sorts, constants, functions, predicates, procedures, variables.
 */
package kiv.latex

import kiv.signature.Csignature

trait LatexSpecificationCsignature {
	this: Csignature =>
  // Sort names are converted with toType before LaTeX conversion; operator and variable lists go
  // through the shared helpers in LatexSpecification.
  def signature_symcomments: List[(String, String)] = List(
			 sortcommentlist.map(x => (LatexSym.latex(x._1.toType), LatexSym.latex(x._2))),
			 LatexSpecification.list_symcomments(constcommentlist),
			 LatexSpecification.list_symcomments(fctcommentlist),
			 LatexSpecification.list_symcomments(prdcommentlist),
			 proccommentlist.map(x => (LatexSym.latex(x._1), LatexSym.latex(x._2))),
			 LatexSpecification.list_ovcomments(varcommentlist)).flatten
}
