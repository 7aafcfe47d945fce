/*
 * Renders a whole signature as consecutive LaTeX sections in a fixed order: sorts, constants,
 * functions, predicates, procedures, variables, partial functions, partial predicates. Empty
 * sections give "". A LaTeX line break is put after a section only when it is non-empty and some
 * later section is non-empty, so no break appears at the start, at the end, or twice in a row.
 */
package kiv.latex

import kiv.signature.Signature

import kiv.printer.Prettyprint._

import kiv.latex.LatexSpecification._

trait LatexSpecificationSignature
{
  this : Signature =>
    def latex_signature_intern = {
    val sos = sortlist
    val cos = constlist
    val fos = fctlist
    val pos = prdlist
    val prc = proclist
    val vos = varlist
    val pfos = partialfctlist
    val ppos = partialprdlist
    // Emptiness flags, one per section; their order must match the order of output in lformat
    // below, because betw1 to betw7 index into it.
    val emsli = 
      List(sos.isEmpty, cos.isEmpty, fos.isEmpty, 
	   pos.isEmpty, prc.isEmpty, vos.isEmpty,
	   pfos.isEmpty, ppos.isEmpty)
    val lsortdefs = latex_sortdefs(sos.map(x => x.toType))
    val lconstdefs = latex_constdefs(cos)
    val lfctdefs = latex_fctdefs(fos)
    val lprddefs = latex_prddefs(pos)
    val lprcdefs = latex_procdefs(prc)
    val lvardefs = latex_vardefs(vos)
    val lpfctdefs = latex_pfctdefs(pfos)
    val lpprddefs = latex_pprddefs(ppos)
    // betwK is true when section K is non-empty and any later section is non-empty. Example: with
    // only sorts and variables present, betw1 is true and every other flag is false, so exactly
    // one break separates the two.
    val betw1 = !emsli.head && emsli.tail.contains(false)
    val betw2 = !emsli(1) && emsli.drop(2).contains(false)
    val betw3 = !emsli(2) && emsli.drop(3).contains(false) 
    val betw4 = !emsli(3) && emsli.drop(4).contains(false)
    val betw5 = !emsli(4) && emsli.drop(5).contains(false)
    val betw6 = !emsli(5) && emsli.drop(6).contains(false)
    val betw7 = !emsli(6) && emsli.drop(7).contains(false)
    // Thirteen slots: eight sections with the seven optional separators between them.
    lformat("~A~A~A~A~A~A~A~A~A~A~A~A~A",
	    lsortdefs, if (betw1) lformat("\\\\~%") else "",
	    lconstdefs, if (betw2) lformat("\\\\~%") else "", 
	    lfctdefs, if (betw3) lformat("\\\\~%") else "",
	    lprddefs, if (betw4) lformat("\\\\~%") else "",
	    lprcdefs, if (betw5) lformat("\\\\~%") else "",
	    lvardefs, if (betw6) lformat("\\\\~%") else "",
	    lpfctdefs, if (betw7) lformat("\\\\~%") else "",
	    lpprddefs) }
  
}
