/*
 * Turns one symbol map of an instantiation mapping into LaTeX: "source \Imp targets" for the body,
 * and a target-keyed symbol-comment pair for the comment lists. latex_symmaps joins the rendered
 * maps and drops the empty ones.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

trait LatexSpecificationSymmap { this : Symmap =>
   /**
    * The key is the target side: the mapped types, expressions or procedures, the procedure, or
    * the variables, checked in that order of flags.
    */
   def symmap_symcomments : (String, String) =
     if (sortmapp) (lformat("~A", maptypelist.map(x => latex(x))), latex(mapcomment))
     else if (opmapp) (lformat("~A", mapexprorproclist.map(x => latex(x))), latex(mapcomment))
     else if (procmapp) (latex(mapproc), latex(mapcomment))
     else (lformat("~A", mapvarlist.map(x => latex(x))), latex(mapcomment))
  
  def latex_symmap =
    this match {
      // Sort maps use the basic type form, so function types on either side are parenthesized.
      case Sortmap(polysort, maptypelist, _, _, mapcomment) =>
        lformat("~A \\Imp ~{~A~^, ~}", polysort.latex_basictype, maptypelist.map(x => x.latex_basictype))
      case Varmap(vari, mapvarlist, mapcomment) =>
        lformat("~A \\Imp ~{~A~^, ~}", latex(vari), mapvarlist.map(x => latex(x)))
      case Procmap(proc, mapproc, mapcomment) =>
        // A procedure mapped to itself gives "", which latex_symmaps then removes.
        if (proc == mapproc) "" else lformat("~A \\Imp ~A", latex(proc), latex(mapproc))
      case Opmap(op, mapexprorproclist, mapcomment) => 
        lformat("~A \\Imp ~A", latex(op), mapexprorproclist.map(x => x.latex_exprorproc)) 
    }
}
