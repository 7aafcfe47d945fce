package kiv.proof

import kiv.expr.Expr
import kiv.latex.LatexHistory
import kiv.latex.LatexSym.latex
import kiv.latex.LatexBasic.param_latex_short_text
import kiv.printer.Prettyprint.lformat
import kiv.rule.Rulearg

/**
 * LaTeX output of the proof steps of a history, for the step whose conclusion is this sequent:
 * goal number no, the rule applied (by heuristic heu), its premises goals and its argument args;
 * oldno is the number of the step printed before, a step that does not continue it says where
 * its goal comes from.
 */
trait SeqLatexPrint {
  self : Seq =>

  private def from_text(no : Int, oldno : Int) : String =
    if (oldno == 0 || oldno == no || oldno + 1 == no) "" else lformat(" (from ~A)", oldno)

  private def heu_text(heu : String) : String = if (heu == "") "" else lformat("~A: ", latex(heu))

  private def premises_text(goals : List[Seq]) : String =
    if (goals.isEmpty) "closed" else lformat("~A premise~A", goals.length, if (goals.length == 1) "" else "s")

  /**
   * One entry of the short (single goal) history, see LatexHistory.latex_double_goal.
   */
  def latex_short_goal(pmode : String, counter : Int, lastno : Int, hist : Option[History], info : Option[Goalinfo],
                       lastpls : List[Expr], printheus : Boolean) : String =
    LatexHistory.latex_double_goal(pmode, self, counter, lastno, hist, info, lastpls, printheus)

  /**
   * Only number and rule.
   */
  def very_short_print_rule(no : Int, rule : String, heu : String, goals : List[Seq], args : Rulearg, oldno : Int) : String =
    lformat("\\noindent ~A)~A ~A (~A)\\\\~%", no, from_text(no, oldno), latex(rule), premises_text(goals))

  /**
   * A step that continues the goal of the previous one: only heuristic, rule and premises.
   */
  def short_short_print_rule(no : Int, rule : String, heu : String, goals : List[Seq], args : Rulearg, oldno : Int) : String =
    lformat("~A~A (~A)\\\\~%", heu_text(heu), latex(rule), premises_text(goals))

  /**
   * A new proof line: number, rule and the goal.
   */
  def short_print_rule(no : Int, rule : String, heu : String, goals : List[Seq], args : Rulearg, oldno : Int) : String =
    lformat("~%\\noindent ~A)~A ~A~A (~A)\\\\~%~A~%", no, from_text(no, oldno), heu_text(heu), latex(rule),
            premises_text(goals), self.latex_seq(true))

  /**
   * The full step: goal, rule with its argument, and the premises.
   */
  def long_print_rule(no : Int, rule : String, heu : String, goals : List[Seq], args : Rulearg, oldno : Int) : String =
    lformat("~%\\noindent ~A)~A ~A~A~A\\\\~%~A~%~{~%\\noindent $\\Rightarrow$ ~A~%~}", no, from_text(no, oldno), heu_text(heu),
            latex(rule), args.latex_rulearg_plus(""), self.pp_latex_seq(true, param_latex_short_text),
            goals.map(_.pp_latex_seq(true, param_latex_short_text)))
}
