/*
 * Renders a procedure declaration as its LaTeX symbol followed by its mode signature, in tabular
 * or inline form, for the procedure sections of signatures and modules.
 */
package kiv.latex

import kiv.prog._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

   
trait LatexSpecificationProc
{
  this : Proc => 
    // The tabular form relies on the proctype's _tab rendering to supply the & column separators.
    def latex_procdef_tab = 
    {val lmode = proctype.latex_procdef_proctype_tab;
    val lsym = latex(procsym);
    lformat("~A~A;", lsym, lmode)};

  def latex_procdef = 
    {val lmode = proctype.latex_procdef_proctype;
    val lsym = latex(procsym);
    lformat("~A~A;", lsym, lmode)};
}
