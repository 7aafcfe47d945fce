/*
 * Renders a theorem list as the axiom section of a spec, either in short form or as numbered
 * entries. Long entries carry a \ifdef guard, the theorem's printed text as a LaTeX comment, and a
 * labelled fma environment. Each axiom is printed by pp_latex_ax, and generation clauses from
 * latex_genlist come before the axioms.
 */
package kiv.latex

import kiv.spec._

import kiv.spec.TheoremList.toTheoremList

import kiv.printer.Prettyprint._

import kiv.latex.LatexBasic._

import kiv.latex.LatexSequent._

trait LatexSpecificationTheoremList
{ 
  this : TheoremList =>

    // Recursive numbering: the head gets number no and the tail continues from no+1, so a list
    // starting at 1 is numbered 1, 2, 3.
    def pp_latex_axs_plus(str:String, no:Int,
  		      text_width:Int):List[String] =
    if (theoremlist == List()) List()
    else {val lfma = theoremlist.head.pp_latex_ax(0, "", false, text_width)
    val ax_no = int_To_qhex(no, 2)
    // Every newline in the printed theorem is followed by "%", so each of its lines is a LaTeX
    // comment line.
    val com = lformat("~A", theoremlist.head).replace(lformat("~%"), lformat("~%%"))
    // The guard name combines the letters of str with the formatted axiom number; the label
    // combines str and the decimal number.
    val entr = lformat("\\ifdef{~A~A}~2%% Axiom ~A~%%~A~%~\n                              \\begin{fma}\\label{~A ~A}~%~A~%\\end{fma}",
		       keep_only_letters(str), ax_no, no, com, str, no, lfma)
    entr ::  theoremlist.tail.pp_latex_axs_plus(str, no+1, text_width)}

  def latex_axiomlist(spec_name:String, gens:List[Gen],
		      longp:Boolean,
		      with_keyp:Boolean) =
  {val lgen = latex_genlist(gens)
   val lfmas = if (longp) theoremlist.pp_latex_axs_plus(spec_name, 1, param_latex_short_text)
	       else theoremlist.map(x => x.pp_latex_ax(0, "", false, param_latex_short_text))
   // A separator between the generation clauses and the axioms is only needed when clauses exist.
   val betw = if (gens == List()) ""
	      else if (longp) lformat("~2%")
		   else lformat("\\\\~%")
   // Both branches of longp give the same heading; with_keyp false gives no heading, as used for
   // the generated axioms of data specs.
   val pref = if (with_keyp) if (longp) lformat("{\\bf axioms}~2%")
	      else lformat("{\\bf axioms}~2%")
   else ""
   // With no axioms and no generation clauses the whole section is "".
   if (theoremlist == List() && gens == List()) ""
   else if (longp) lformat("~A~A~A~{~A~2%~}", pref, lgen, betw, lfmas)
        else lformat("~A~2%\\bigskip~2%~A~A~{~A~}~2%\\bigskip~2%", pref, lgen, betw, lfmas) }
	
}
