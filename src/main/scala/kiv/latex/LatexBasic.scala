/*
 * Supplies shared helpers for LaTeX output: letter codes for numbers, printed lengths of objects,
 * and greedy breaking of item lists into lines under a text width. It also tests whether
 * statements, formulas and sequents are short by comparing their printed length with the 45 and 90
 * character limits. Line breaking never splits an item. LatexBasicExpr lets an Expr render itself
 * through LatexSym.
 */
package kiv.latex

import kiv.expr.{Expr, PExpr}
import kiv.util.Basicfuns.orl
import kiv.proof.Seq
import kiv.prog.Procdecl
import kiv.util.MoreStringFct.number_of_lines
import kiv.util._
import kiv.util.MoreStringFct.junk_spaces
import kiv.util.StringFct.keep_chars
import kiv.util.Basicfuns.breakany

import scala.annotation.tailrec

object LatexBasic {
  val character_list = List("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
                             "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z")

  /**
   * Writes no in base 26, with a as 0 and z as 25, most significant letter first: 27 gives "bb"
   * and 26 gives "ba". no must be non-negative.
   */
  def int_To_qhexh(no : Int): String = {
    import kiv.printer.Prettyprint.lformat
    if(no < 26)
      character_list(no)
    else
      lformat("~A~A", int_To_qhexh(no/26), character_list(no % 26))
  }

  /**
   * Checks the arguments, then pads the code on the left with 'a', the zero digit, to at least len
   * characters, so (1, 3) gives "aab" with its value unchanged.
   */
  def int_To_qhex(no: Int, len: Int): String = {
    import kiv.printer.Prettyprint.lformat
    if(no>=0 && len>=1)
      lformat("~v,1,0,'a@A", len, int_To_qhexh(no))
    else throw breakany(lformat("int->qhex called with ~A and ~A (args must be >= 0 and > 0).", no, len))
  }

  def latex_termlist(trms: List[Expr]): String = {
    import kiv.printer.Prettyprint.lformat
    lformat("~{~A~^, ~}",trms.map(_.latex_term))
  }

  def keep_only_letters(str: String) = keep_chars(str, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")

  def is_latex_pl_fma(phi: Expr): Boolean = phi.plfmap

  /**
   * Measures the printed form after junk_spaces, then subtracts one for each line that
   * number_of_lines counts.
   */
  def latex_length[A](obj:A):Int = {
    import kiv.printer.Prettyprint.xformat
    val str = junk_spaces(xformat("~A", obj))
    str.length - number_of_lines(str)
  }

  def fits_line[A](offset:Int, obj:A, text_width: Int):Boolean = offset+latex_length(obj) < text_width

  /**
   * An item joins the current line while the running width plus its width stays strictly below
   * text_width, and each new line restarts at offset. With offset 2, width 10 and widths 5, 4, 7:
   * 7+4 and 6+7 both reach 10, so the result is [[5],[4],[7]].
   */
  @tailrec
  def fit_pairlist_h[A](li:List[(A, Int)], offset:Int, cur_width:Int, cur_line:List[(A, Int)], res:List[List[(A, Int)]], text_width: Int):List[List[(A, Int)]] = 
    li match {
      case List() => if (cur_line.isEmpty) res else res:+cur_line
      case x::rest if cur_width + x._2 < text_width => fit_pairlist_h(rest, offset, cur_width+x._2, cur_line:+x, res, text_width)
      // An item too wide even for an empty line is emitted alone, and the next line starts empty.
      case x::rest if cur_line.isEmpty => fit_pairlist_h(rest, offset, offset, Nil, res:+List(x), text_width)
      // The new line starts with x even if x alone overflows, so the next item then forces another
      // break.
      case x::rest => fit_pairlist_h(rest, offset, offset+x._2, List(x), res:+cur_line, text_width)
    }

  def fit_pairlist[A](li:List[(A, Int)], offset:Int, text_width: Int):List[List[(A, Int)]] =
    fit_pairlist_h(li, offset, offset, Nil, Nil, text_width)

  /**
   * Packs items the same way as fit_pairlist_h, but computes each item's width here instead of
   * taking it from the pair.
   */
  @tailrec
  def fit_list_abbrevs_h[A](li:List[A], offset:Int, cur_width:Int, cur_line:List[A], res:List[List[A]], abbrevs:List[(A, String)], text_width: Int):List[List[A]] = 
    li match {
      case List() => if (cur_line.isEmpty) res else res:+cur_line
      case x::rest => {
        // use the abbreviation's length if there is one, else the printed length
        val len = orl(ListFct.assocsnd(x, abbrevs).length, latex_length(x))
        if (cur_width + len < text_width) fit_list_abbrevs_h(rest, offset, cur_width+len, cur_line:+x, res, abbrevs, text_width)
        else if (cur_line.isEmpty) fit_list_abbrevs_h(rest, offset, offset, Nil, res:+List(x), abbrevs, text_width)
        else fit_list_abbrevs_h(rest, offset, offset+len, List(x), res:+cur_line, abbrevs, text_width)
      }
    }

  def fit_list_abbrevs[A](li:List[A], offset:Int, abbrevs:List[(A, String)], text_width: Int):List[List[A]] =
    fit_list_abbrevs_h(li, offset, offset, Nil, Nil, abbrevs, text_width)

  def fit_list[A](li:List[A], offset:Int, text_width: Int):List[List[A]] =
    fit_list_abbrevs(li, offset, Nil, text_width)

  def is_short_procdecl(proc_decl: Procdecl): Boolean = {
    import kiv.printer.Prettyprint.xformat
    xformat("~A", proc_decl).length < param_latex_short_text
  }

  val param_latex_very_short_text= 45
  val param_latex_short_text= 90
  def is_very_short_stm(stm: PExpr): Boolean = {
    import kiv.printer.Prettyprint.xformat
    xformat("~A", stm).length< param_latex_very_short_text
  }

  def is_short_stm(stm: PExpr): Boolean = {
    import kiv.printer.Prettyprint.xformat
    xformat("~A", stm).length< param_latex_short_text
  }

  def is_very_short_fma(phi: Expr): Boolean = {
    import kiv.printer.Prettyprint.xformat
    xformat("~A", phi).length< param_latex_very_short_text
  }

  /**
   * Induction hypotheses count as short only when ind_hyp is false, and other formulas count as
   * short when they print in under 90 characters.
   */
  def is_short_fma(ind_hyp: Boolean, phi: Expr): Boolean = phi.is_ind_hyp match {
    case true => !ind_hyp
    case _ =>
      import kiv.printer.Prettyprint.xformat
      xformat("~A", phi).length< param_latex_short_text
  }

  /**
   * Short if ind_hyp holds and the whole printed sequent is under 90 characters, or, whatever
   * ind_hyp is, if the antecedent without induction hypotheses and the succedent print under 90
   * together.
   */
  def is_short_seq(ind_hyp: Boolean, seq: Seq): Boolean =
    ind_hyp && kiv.printer.Prettyprint.lformat("~A", seq).length<param_latex_short_text ||
      kiv.printer.Prettyprint.lformat("~A", seq.ant.filterNot(_.is_ind_hyp)).length +
        kiv.printer.Prettyprint.lformat("~A", seq.suc).length<param_latex_short_text

}

trait LatexBasicExpr { this: Expr =>
  def latex_term = LatexSym.latex(this)

  /**
   * neg prefixes the LaTeX form with the \Not macro.
   */
  def latex_pred(neg: Boolean): String = {
    import kiv.printer.Prettyprint.lformat
    if(neg) lformat("\\Not ~A", LatexSym.latex(this))
    else lformat("~A", LatexSym.latex(this))
  }
}
