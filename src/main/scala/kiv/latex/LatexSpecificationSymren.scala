/*
 * Converts sort, operation, procedure and variable renamings to LaTeX "old \Imp new" entries and
 * to comment pairs keyed by the new symbol. Plain renamings whose old and new printed forms are
 * identical give "", which latex_symrens filters out. A renamed operation whose priority changes
 * is shown with its new priority.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

trait LatexSpecificationSymren
{
  this : Symren =>
    // Every case keys the comment by the renamed symbol; extended renamings join their several
    // targets with commas.
    def symren_symcomments : (String, String) = this match {
      case Sortren(sort, rensort, rencom) => {val renso = rensort; val com = rencom; (latex(renso), latex(com))}
      case Opren(op, renop, rencom) => {val com = rencom; (latex(renop), latex(com))}
      case Procren(proc, renproc, rencom) => {val com = rencom; (latex(renproc), latex(com))}
      case Varren(vari, renvar, rencom) => {val com = rencom; (latex(renvar), latex(com))}
      case Extopren(op, renops, rencom) => {val com = rencom; (lformat("~{~A~^,}", renops.map(x => latex(x))), latex(com))}
      case Extvarren(vari, renvars, rencom) => {val com = rencom; (lformat("~{~A~^,}", renvars.map(x => latex(x))), latex(com))}
    }

  def latex_symren = 
    this match {
      // Identity is tested by comparing the printed text of both sides, not by object equality.
      case Sortren(sort, rensort, sym_comment) => {
        val s = lformat("~A", sort)
        val s1 = lformat("~A", rensort)
        if (s == s1) ""
        else lformat("~A \\Imp ~A", sort.latex_basictype, rensort.latex_basictype)}
      case Varren(vari, renvar, sym_comment) => {
        val s = lformat("~A", vari)
        val s1 = lformat("~A", renvar)
        if (s == s1) ""
        else lformat("~A \\Imp ~A", latex(vari), latex(renvar))}
      case Procren(proc, renproc, sym_comment) => {
        val s = lformat("~A", proc)
        val s1 = lformat("~A", renproc)
        if (s == s1) ""
        else lformat("~A \\Imp ~A", latex(proc), latex(renproc))}
      // Extended renamings are always printed, even if a target equals the source.
      case Extvarren(vari, renvarlist, sym_comment) =>
        lformat("~A \\Imp ~{~A~^, ~}", latex(vari), renvarlist.map(x => latex(x)))
      case Extopren(op, renoplist, sym_comment) =>
        lformat("~A \\Imp ~A", latex(op), renoplist.map(x => latex(x)))
      case Opren(op, renop, sym_comment) =>
        // Constants have no operator syntax, so only identity is checked.
        if (op.constp) {
          val s = lformat("~A", op)
          val s1 = lformat("~A", renop)
          if (s == s1) ""
          else lformat("~A \\Imp ~A", latex(op), latex(renop))
        }
        else {val lfct = latex(op)
        val lren = latex(renop)
        val s = lformat("~A", op)
        val s1 = lformat("~A", renop)
        // When the priority differs, the target is printed with alwaysp true, so the clause
        // appears even for priority 0. Example: a + of priority 9 renamed to a symbol of priority
        // 0 gets " {\bf prio} 0".
        if (s == s1) ""
        else if (op.prioint == renop.prioint)  lformat("~A \\Imp ~A", lfct, lren) 
             else lformat("~A \\Imp ~A", lfct, renop.latex_fctprddef_sym_prio(true))
        }
    }
}
