package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.rule.Rulearg
import LatexSym.latex

/**
 * The frame of the LaTeX documents the system writes (header with the macros the printed
 * formulas use, trailer), page references and the index of theorems.
 */
object LatexPrint {

  /**
   * The macros of the LaTeX output: logical connectives usable in text mode (\And, \Or, \Imp,
   * \Equiv, \Not, \All, \Ex, \Fol), the brackets of modal operators (\Bo \Bc box, \Do \Dc diamond,
   * \DDo \DDc strong diamond, \Lsem \Rsem), symbols, and the indentation commands: \tab{x} is
   * space as wide as x, \taba (\tabo, \tabi, ...) space as wide as \And (\Or, \Imp, ...), so that
   * continued lines of a formula line up. \And is set anew, as amsmath defines a math-only \And.
   */
  val latex_macros: String =
    """\providecommand{\And}{}\renewcommand{\And}{\ensuremath{\wedge}\ }
      |\providecommand{\Or}{\ensuremath{\vee}\ }
      |\providecommand{\Imp}{\ensuremath{\rightarrow}\ }
      |\providecommand{\Equiv}{\ensuremath{\leftrightarrow}\ }
      |\providecommand{\Not}{\ensuremath{\neg}\,}
      |\providecommand{\All}{\ensuremath{\forall}\,}
      |\providecommand{\Ex}{\ensuremath{\exists}\,}
      |\providecommand{\Fol}{\ensuremath{\vdash}\ }
      |\providecommand{\Bo}{\ensuremath{[}}
      |\providecommand{\Bc}{\ensuremath{]}\,}
      |\providecommand{\Do}{\ensuremath{\langle}}
      |\providecommand{\Dc}{\ensuremath{\rangle}\,}
      |\providecommand{\DDo}{\ensuremath{\langle|}}
      |\providecommand{\DDc}{\ensuremath{|\rangle}\,}
      |\providecommand{\Lsem}{[\![}
      |\providecommand{\Rsem}{]\!]}
      |\providecommand{\Boxe}{\Box}
      |\providecommand{\odiv}{\oslash}
      |\providecommand{\hatsym}{\hat{}}
      |\providecommand{\tildesym}{\sim}
      |\providecommand{\Var}[2]{\ensuremath{#1_{#2}}}
      |\providecommand{\tab}[1]{\hphantom{#1}}
      |\providecommand{\taba}{\tab{\And}}
      |\providecommand{\tabo}{\tab{\Or}}
      |\providecommand{\tabi}{\tab{\Imp}}
      |\providecommand{\tabe}{\tab{\Equiv}}
      |\providecommand{\tabn}{\tab{\Not}}
      |\providecommand{\tabeq}{\tab{=\ }}
      |\providecommand{\tabbo}{\tab{(}}
      |\providecommand{\tabf}{\tab{\Fol}}
      |\providecommand{\taball}{\tab{\All}}
      |\providecommand{\tabex}{\tab{\Ex}}
      |\providecommand{\tabubo}{\tab{\Bo}}
      |\providecommand{\tabubc}{\tab{\Bc}}
      |\providecommand{\tabudo}{\tab{\Do}}
      |\providecommand{\tabudc}{\tab{\Dc}}
      |\providecommand{\ifdef}[1]{}
      |\newenvironment{fma}{\begin{quote}\noindent}{\end{quote}}
      |""".stripMargin

  /**
   * The start of a document, with the additional packages (",multicol", ",comment": a list
   * starting with a comma) and text to put at the start of the document body (e.g. page style).
   */
  def latex_default_header_plus(packages: String, start: String): String =
    lformat("\\documentclass[a4paper,10pt]{article}~%\\usepackage[utf8]{inputenc}~%\\usepackage{amsmath,amssymb,latexsym~A}~%~\n             \\setlength{\\parindent}{0pt}~%\\setlength{\\textwidth}{16cm}~%\\setlength{\\oddsidemargin}{0cm}~%~\n             \\setlength{\\evensidemargin}{0cm}~%~A~%\\begin{document}~%~A~%",
            packages, latex_macros, start)

  def latex_default_header(): String = latex_default_header_plus("", "")

  def latex_default_trailor(): String = lformat("~%\\end{document}~%")

  /** The label of a theorem (only characters that are safe in \label and \pageref). */
  def latex_label(name: String): String =
    "lem:" + name.map(c => if (c.isLetterOrDigit || c == '-' || c == '.' || c == ':') c else '-')

  /** A table of contents: the names with the pages of their labels (name followed by suffix). */
  def latex_pagerefs(names: List[String], suffix: String): String =
    lformat("{\\bf Contents}\\\\[1ex]~%~{~A \\dotfill \\pageref{~A}\\\\~%~}\\newpage~%",
            names.flatMap(n => List(latex(n), n + suffix)))

  /** The index of the theorems (with the pages of their entries, see LatexPrintLemmainfo). */
  def latex_lemmaindex(names: List[String]): String =
    lformat("{\\bf Theorems}~2%\\begin{multicols}{2}~%~{~A \\dotfill \\pageref{~A}\\\\~%~}\\end{multicols}~%\\newpage~%",
            names.flatMap(n => List(latex(n), latex_label(n))))

  private def from_text(no: Int, oldno: Int): String =
    if (oldno == 0 || oldno == no || oldno + 1 == no) "" else lformat(" (from ~A)", oldno)

  private def heu_text(heu: String): String = if (heu == "") "" else lformat("~A: ", latex(heu))

  /**
   * A step in the long proof protocol whose goal concl was printed just before (as a premise of
   * the step before): number, heuristic, rule with its argument and the premises, without the goal.
   */
  def long_short_print_rule(no: Int, concl: Seq, rule: String, heu: String, goals: List[Seq], args: Rulearg, oldno: Int): String = {
    val prems =
      if (goals.isEmpty) lformat("closed~%")
      else lformat("~{~%\\noindent $\\Rightarrow$ ~A~%~}", goals.map(_.pp_latex_seq(true, LatexBasic.param_latex_short_text)))
    lformat("~%\\noindent ~A)~A ~A~A~A\\\\~%~A", no, from_text(no, oldno), heu_text(heu), latex(rule),
            args.latex_rulearg_plus(""), prems)
  }
}
