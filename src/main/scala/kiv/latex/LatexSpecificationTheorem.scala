/*
 * Prints one named or unnamed axiom as LaTeX and chooses the layout by whether "name : formula"
 * fits the text width.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

import kiv.latex.LatexBasic._

trait LatexSpecificationTheorem
{
  this : Theorem =>
    def pp_latex_ax(offset:Int, prefix:String,
  		bracketsp:Boolean, text_width:Int) = {
    val na = theoremname
    val phi = theoremseq
    // " : " takes three characters, so a name "ax1" at offset 0 moves the formula to column 6.
    val noffset = offset+3+na.length
    na match {
      // Unnamed theorems print the formula alone at the given offset.
      case "" =>
	lformat("~A;~2%", phi.pp_latex_seqfma_offset(offset, bracketsp, prefix, text_width))
      case _ =>
	// If it fits, the formula goes on the name's line and its continuation prefix adds a tab stop
	// at the name for alignment. Otherwise the name is on its own line and the formula starts at
	// the original offset.
	if (fits_line(noffset, phi, text_width))
	  lformat("~A : ~A;~2%", latex(na),
		  phi.pp_latex_seqfma_offset(noffset, bracketsp, lformat("~A \\tab{~A}", prefix, na), text_width))
	else
	  lformat("~A :\\\\~%~A;~2%", latex(na),
		  phi.pp_latex_seqfma_offset(offset, bracketsp, prefix, text_width)) } }
     
}
