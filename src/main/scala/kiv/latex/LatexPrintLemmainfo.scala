package kiv.latex

import kiv.gui.file
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import LatexSym.latex

/**
 * LaTeX output of a theorem for the lists of theorems (see LatexHistoryLemmabase.latex_all_lemmas
 * and its variants): the entry is appended to the file.
 */
trait LatexPrintLemmainfo {
  self: Lemmainfo0 =>

  private def latex_lemma_status: String =
    if (is_axiom) "axiom"
    else if (provedp && strongvalidp) "proved"
    else if (provedp) "proved, the proof is invalid"
    else if (proofexistsp) "partial proof"
    else "unproved"

  /**
   * The long entry: name (with the label the index refers to), kind and status, goal, comment,
   * the theorems of lems it uses and that use it (with their pages) and, for a specification
   * (is_spec), the units whose proved state depends on it (locks: theorem name, unit name paths).
   */
  def latex_one_lemma(lems: List[Lemmainfo0], locks: List[(String, List[List[Unitname]])], is_spec: Boolean,
                      filename: String): Unit = {
    val names = lems.map(_.lemmaname)
    def refs(ns: List[String]): String =
      lformat("~{~A (page \\pageref{~A})~^, ~}", ns.flatMap(n => List(latex(n), LatexPrint.latex_label(n))))
    val used = usedlemmas.filter(names.contains)
    val users = lems.filter(_.usedlemmas.contains(lemmaname)).map(_.lemmaname)
    val lockers = if (is_spec) locks.filter(_._1 == lemmaname).flatMap(_._2) else Nil
    val text =
      lformat("~%\\noindent\\label{~A}{\\bf ~A} (~A, ~A)\\\\~%~A~%~A~A~A~A\\bigskip~%",
              LatexPrint.latex_label(lemmaname), latex(lemmaname), lemmatype.pp_lemmatype, latex_lemma_status,
              lemmagoal.pp_latex_goal(true, LatexBasic.param_latex_short_text),
              if (lemmacomment == "") "" else lformat("\\\\{\\em ~A}~%", latex(lemmacomment)),
              if (used.isEmpty) "" else lformat("\\\\Uses: ~A~%", refs(used)),
              if (users.isEmpty) "" else lformat("\\\\Used by: ~A~%", refs(users)),
              if (lockers.isEmpty) ""
              else lformat("\\\\Proved state of: ~{~A~^, ~}~%",
                           lockers.map(path => path.map(u => lformat("~A ~A", u.unitTypeStr, latex(u.name))).mkString(" / "))))
    file.write_til_ok(text, filename)
  }

  /**
   * The short entry: name and goal. lems are the theorems printed (for the page references of
   * the long entry, not needed here).
   */
  def latex_one_lemma_short(lems: List[Lemmainfo0], filename: String): Unit =
    file.write_til_ok(lformat("~%\\noindent{\\bf ~A}:\\\\~%~A~%\\medskip~%", latex(lemmaname),
                              lemmagoal.pp_latex_goal(true, LatexBasic.param_latex_short_text)), filename)
}
