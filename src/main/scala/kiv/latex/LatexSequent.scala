/*
 * Renders formulas, programs, sequents, procedure declarations, generated-by clauses and lemma
 * goals as LaTeX source text. Two styles run side by side. The latex_* methods produce a fixed
 * layout and use a tabbing environment only for long modal formulas, programs or declarations. The
 * pp_latex_* methods thread a column offset, a prefix of tabbing tab stops and a text width
 * through the recursion, and break a construct over lines only when LatexBasic.fits_line says it
 * does not fit; statement printers return the column reached, the prefix that aligns text after
 * the statement, and the text. Strings are built with Prettyprint.lformat, whose directives follow
 * Common Lisp format: ~A inserts an argument, ~{...~} iterates a list, ~^ drops the separator
 * after the last element and ~% is a newline.
 */
package kiv.latex

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.lemmabase._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof.Seq
import kiv.spec.Gen
import kiv.util.Basicfuns.orl
import kiv.util._

/**
 * Stateless helpers that the traits below call, often with explicit receivers such as stm.prog1;
 * results depend only on the arguments and the methods of the expressions passed in.
 */
object LatexSequent {

  /**
   * Each declaration is printed by pp_latex_procdecl in its asmp form (plain braces). The results
   * are joined by a semicolon, a blank line, \bigskip and another blank line; ~^ keeps that
   * separator off the last one, and an empty list yields the empty string.
   */
  def pp_latex_pdl(pdl: List[Procdecl], text_width: Int)
  = Prettyprint.lformat("~{~A~^;~2%\\bigskip~2%~}",
    pdl map (_.pp_latex_procdecl(true, text_width)))

  /**
   * Estimated width of a statement in characters, taken from its plain printed form; for a call in
   * asmp form only the procedure name is measured. The oneline result of pp_latex_stm adds this to
   * the offset so that following text is placed after the statement.
   */
  def est_len(asmp: Boolean, stm: Prog) = if (asmp && stm.callp) Prettyprint.lformat("~A", stm.proc).length
  else Prettyprint.lformat("~A", stm).length

  // Strips selector updates and array updates of the form f(lhs, ..., t) off the right hand side,
  // so that the variable that is really assigned is returned together with the remaining term.
  @scala.annotation.tailrec
  def get_real_var_term_h(lhs: Expr, rhs: PExpr): (Expr, Option[PExpr]) = {
    // Selector-style update: rhs applies an outfix operation to at least two terms, the first
    // being lhs itself. A new operation with the same symbol is typed from the update's type list,
    // all but its last entry as argument types and the last as result type. The recursion goes on
    // with that operation applied to all but the last term as the new left side and the last term
    // as the new right side, so rhs op(x, i, v) yields op'(x, i) and v; nested updates are peeled
    // off one per call.
    if (rhs.app && rhs.termlist.length > 1 && rhs.termlist.head == lhs && rhs.fct.opp && rhs.fct.outfixopp) {
      val modop = rhs.fct
      val fun_args_res_types = modop.typ.typelist
      val selop = OpXovConstrs.makecachedop(rhs.fct.opsym, Type.mkfuntype(fun_args_res_types.init, fun_args_res_types.last))
      get_real_var_term_h(ExprConstrs.mkopap(selop, rhs.termlist.init), rhs.termlist.last)
    }
    else if (rhs.app && rhs.termlist.length > 2 && rhs.fct.opsym == Symbol("[") && rhs.termlist.head == lhs)
      get_real_var_term_h(ExprConstrs.mkap(lhs, rhs.termlist.init.tail), rhs.termlist.last)
    else (lhs, Some(rhs))
  }

  /**
   * Declarations are joined by ", " through recursion on the tail; an empty list gives "" and a
   * single declaration has no separator.
   */
  def latex_vdl(vdlist: List[Vdecl]): String =
    if (vdlist.isEmpty) ""
    else if (vdlist.tail.isEmpty) vdlist.head.latex_vardecl
    else Prettyprint.lformat("~A, ~A", vdlist.head.latex_vardecl,
      latex_vdl(vdlist.tail))

  /**
   * Reads the list as alternating variable and term and prints each pair as "x ← t", the pairs
   * separated by commas: [x, t, y, u] gives "x ← t, y ← u". An empty or one-element list gives "".
   */
  def latex_substlist(ll: List[Expr]): String =
    if (ll.isEmpty) ""
    else if (ll.tail.isEmpty) ""
    else if (ll.tail.tail.isEmpty) Prettyprint.lformat("~A $\\leftarrow$ ~A",
      ll.head.latex_term, ll.tail.head.latex_term)
    else Prettyprint.lformat("~A $\\leftarrow$ ~A, ~A", ll.head.latex_term,
      ll.tail.head.latex_term, latex_substlist(ll.tail.tail))

  /**
   * Comma-separated LaTeX names of the variables from LatexSym.latex; an empty list gives "".
   */
  def latex_vlist(ll: List[Xov]): String =
    if (ll.isEmpty) ""
    else if (ll.tail.isEmpty) Prettyprint.lformat("~A", LatexSym.latex(ll.head))
    else Prettyprint.lformat("~A, ~A", LatexSym.latex(ll.head), latex_vlist(ll.tail))

  /**
   * Parallel assignments joined by ", ". Each one is shown as v := t after get_real_var_term has
   * turned an update of x into an assignment to the updated component. The right side is printed
   * as an asmp statement without braces.
   */
  def latex_asgs(asgs: List[Assign]): String = Prettyprint.lformat("~{~A~^, ~}",
    asgs map (
      x => {
        val (v, t) = x.get_real_var_term
        // t.get is reached only when asgp holds; for a random assignment get_real_var_term returns
        // None and the right side is printed as "?".
        Prettyprint.lformat("~A := ~A", v.latex_term, if (x.asgp) t.get.latex_stm(true, false) else "?")
      }))

  /**
   * Builds the printer for a binary statement, with the given operator between prog1 and prog2. A
   * short statement stays on one line in braces, plain for asmp and bold otherwise; its parts get
   * begin_endp true. A long statement is laid out for a tabbing environment and its parts get
   * begin_endp false. \= sets a tab stop after the opening brace, or after the bold "be" of a
   * split "begin", and \+ indents the next lines to it. Each part and the operator take lines of
   * their own, and \- ends the indentation before the closing brace.
   */
  def latex_tl(operator: String): (Boolean, Prog) => String = (asmp: Boolean, stm: Prog) =>
    if (LatexBasic.is_short_stm(stm))
      Prettyprint.lformat(if (asmp) "\\{ ~A ~A ~A \\}"
      else "{\\bf \\{} ~A ~A ~A {\\bf \\}}",
        stm.prog1.latex_stm(asmp, true), operator, stm.prog2.latex_stm(asmp, true))
    else Prettyprint.lformat(if (asmp)
      "\\{\\= \\+\\\\ ~% ~A \\\\ ~A \\\\ ~% ~A \\-\\\\ ~% \\}"
    else
      "{\\bf be}\\= {\\bf gin} \\+\\\\ ~% ~A \\\\ ~A \\\\ ~% ~A \\-\\\\ ~% {\\bf \\}}",
      stm.prog1.latex_stm(asmp, false), operator, stm.prog2.latex_stm(asmp, false))

  /**
   * This wrapper and the five after it only fix the operator symbol; latex_stm picks the fair (i)
   * or non-fair (nfi) interleaving symbol from the statement's fair flag.
   */
  def latex_ipar(x0: Boolean, x1: Prog): String = latex_tl("$\\mid\\mid_i$")(x0, x1)

  def latex_nfipar(x0: Boolean, x1: Prog): String = latex_tl("$\\mid\\mid_{nfi}$")(x0, x1)

  def latex_spar(x0: Boolean, x1: Prog): String = latex_tl("$\\mid\\mid_s$")(x0, x1)

  def latex_apar(x0: Boolean, x1: Prog): String = latex_tl("$\\mid\\mid_a$")(x0, x1)

  def latex_por(x0: Boolean, x1: Prog): String = latex_tl("{\\bf OR}")(x0, x1)

  def latex_itlpor(x0: Boolean, x1: Prog): String = latex_tl("{\\bf OR*}")(x0, x1)

  /**
   * Puts the terms on one line through LatexBasic.latex_termlist when fitp is set and they fit at
   * offset. Otherwise each term takes its own row of a one-column tabular.
   */
  def pp_latex_termlist(tl: List[Expr], offset: Int, fitp: Boolean,
                        textwidth: Int): String =
    if (fitp && LatexBasic.fits_line(offset, tl, textwidth)) LatexBasic.latex_termlist(tl)
    else Prettyprint.lformat("\\begin{tabular}{l}~{~A~^\\\\~}\\end{tabular}", tl map (_.latex_term))

  /**
   * Flattens a tree of nested binary nodes that pass commutative into its leaves, left to right:
   * (a ∥ b) ∥ c gives [a, b, c]. A node that fails the test is a leaf even if deeper nodes pass
   * it. latex_stm and pp_latex_stm pass compp here to list the statements of a sequence.
   */
  def split_parallel(stm: PExpr, commutative: PExpr => Boolean): List[PExpr] =
    if (commutative(stm))
      split_parallel(stm.prog1, commutative) ::: split_parallel(stm.prog2, commutative)
    else List(stm)

  /**
   * Rebuilds a right-nested term from the flattened list, so [a, b, c] gives parop(a, parop(b,
   * c)). One element is returned as it is and an empty list raises Usererror. pp_latex_tl uses the
   * result only to measure the flattened statement for its fit test.
   */
  def mk_parprog(parop: (PExpr, PExpr) => PExpr, stms: List[PExpr]): PExpr =
    if (stms.isEmpty) throw Usererror(List("Empty list in mk-parprog!"))
    else if (stms.tail.isEmpty) stms.head
    else parop(stms.head, mk_parprog(parop, stms.tail))

  /**
   * Returns the pretty printer for a flattened binary statement. operator is the LaTeX symbol,
   * parop rebuilds the statement, oplength is the width counted for the operator and commutative
   * picks the nodes to flatten. The type parameters only type the fitp and begin_endp slots of the
   * returned function; the components are printed with fitsp and with begin_endp true instead.
   */
  def pp_latex_tl[A, B](operator: String, parop: (PExpr, PExpr) => PExpr,
                        oplength: Int, commutative: PExpr => Boolean):
  (PExpr, Boolean, Int, String, A, Boolean, B, Int) => (Int, String, String) = {

    def pp_latex_ntl(stm: PExpr, asmp: Boolean, offset: Int, prefix: String,
                     fitp: A, dont_indentp: Boolean,
                     begin_endp: B, text_width: Int): (Int, String, String) = {
      // Components in order; a nested node of another kind stays a single component.
      val parstms = split_parallel(stm, commutative)
      // Components start oplength columns to the right of the operator's own column.
      val offset1 = offset + oplength
      // Adds a tab stop as wide as the operator plus a space, so continuation lines of a component
      // line up after the operator.
      val prefix1 = Prettyprint.lformat("~A\\tab{~A }", prefix, operator)

      // the offset is reduced for every further parallel component before the fit test
      val fitsp = LatexBasic.fits_line(offset - 10 * (parstms.length - 1),
        mk_parprog(parop, parstms), text_width)
      // Every component is printed with the shared fit result, so either all go inline or all go
      // on lines of their own; begin_endp true gives a compound component its braces. The fit test
      // above used a reduced offset: with three components at offset 30 it checks fits_line at
      // column 10.
      val lstms = parstms map (stm => stm.pp_latex_stm(asmp, offset1, prefix1,
        fitsp, dont_indentp, true, text_width))
      // Inline layout: the components joined by the operator on a single line.
      if (fitsp) {
        // The iteration takes two strings per pass and concatenates them. Every string after the
        // first starts with " op ", so the result is "c1 op c2 op c3".
        val lstm = Prettyprint.lformat("~{~A~^~A~}", lstms.head._3 ::
          (lstms .tail map (lstm => Prettyprint.lformat(" ~A ~A", operator, lstm._3))))
        // Column after the line: the first component's end column plus, for each further
        // component, the operator width and that component's own width (its end column minus
        // offset1). With offset1 14, oplength 4, a first component ending at 20 and a second
        // ending at 18, this gives 20 + 4 + 4 = 28.
        val noffset1 = (lstms.tail).foldLeft(lstms.head._1)(
          (offset, lstm) => offset + (oplength + (lstm._1 - offset1)))
        // The prefix for text after the statement gains a tab stop as wide as the whole inline
        // text.
        val nprefix1 = Prettyprint.lformat("~A\\tab{~A}", prefix, lstm)

        (noffset1, nprefix1, lstm)
      }
      else {
        // Stacked layout: the first component follows a tab stop over the operator, and each other
        // one starts a new line with the caller's prefix and the operator, so all components line
        // up.
        val firststm = Prettyprint.lformat("\\tab{~A }~A", operator, lstms.head._3)
        val reststms = lstms.tail map (lstm => Prettyprint.lformat("~A~A ~A", prefix,
          operator, lstm._3))
        val lstms1 = firststm :: reststms
        // Lines are joined by a LaTeX line break and a newline.
        val lstm     = Prettyprint.lformat("~{~A~^\\\\~%~}", lstms1)
        // The column and prefix are those reported by the last component, since the statement ends
        // there.
        val noffset1 = lstms.last._1
        val nprefix1 = lstms.last._2

        (noffset1, nprefix1, lstm)
      }
    }

    // Eta-expansion turns the local method into the function value that the wrappers below apply.
    pp_latex_ntl _
  }

  /**
   * Synchronous and asynchronous parallel composition: operator width 4, and only nodes of the
   * same kind are flattened together.
   */
  def pp_latex_spar[A, B](x0: PExpr, x1: Boolean, x2: Int, x3: String, x4: A, x5: Boolean, x6: B, x7: Int): (Int, String, String)
  = pp_latex_tl[A, B]("$\\mid\\mid_s$", ProgConstrs.mkspar, 4, (x => x.sparp))(x0, x1, x2, x3, x4, x5, x6, x7)

  def pp_latex_apar[A, B](x0: PExpr, x1: Boolean, x2: Int, x3: String, x4: A, x5: Boolean, x6: B, x7: Int): (Int, String, String)
  = pp_latex_tl[A, B]("$\\mid\\mid_a$", ProgConstrs.mkapar, 4, (x => x.aparp))(x0, x1, x2, x3, x4, x5, x6, x7)

  /**
   * Choice and its starred variant: operator width 3, using the \Or macro rather than the bold OR
   * of latex_por.
   */
  def pp_latex_por[A, B](x0: PExpr, x1: Boolean, x2: Int, x3: String, x4: A, x5: Boolean, x6: B, x7: Int): (Int, String, String)
  = pp_latex_tl[A, B]("{\\Or}", Por(_, _), 3, (x => x.porp))(x0, x1, x2, x3, x4, x5, x6, x7)

  def pp_latex_itlpor[A, B](x0: PExpr, x1: Boolean, x2: Int, x3: String, x4: A, x5: Boolean, x6: B, x7: Int): (Int, String, String)
  = pp_latex_tl[A, B]("{\\Or*}", Itlpor(_, _), 3, (x => x.itlporp))(x0, x1, x2, x3, x4, x5, x6, x7)

  /**
   * Pretty prints a statement from column 0 with an empty prefix, fitting on, no outer braces and
   * LatexBasic.param_latex_short_text as the width; only the text of the result triple is kept.
   */
  def latex_prog(asmp: Boolean, stm: Prog) =
    stm.pp_latex_stm(asmp, 0, "", true, false, false,
      LatexBasic.param_latex_short_text)._3

  /**
   * Emits one block per formula, numbered upward from no. Each block is guarded by \ifdef on a
   * name made of the letters of str followed by the number in LatexBasic.int_To_qhex form with 2
   * places. It carries the formula's plain print as a TeX comment and holds the formula, pretty
   * printed from column 0 without fitting, in an fma environment labelled with str and the number.
   */
  def pp_latex_fmas_plus(phis: List[Expr], str: String, no: Int, text_width: Int): List[String] =
    if (phis.isEmpty) Nil
    else {
      val lfma = phis.head.pp_latex_fma(0, "", false, text_width)
      val ax_no = LatexBasic.int_To_qhex(no, 2)
      // Each newline of the plain print is followed by %, so every line of it stays inside the TeX
      // comment.
      val com   = Prettyprint.lformat("~A", phis.head)
        .replace(Prettyprint.lformat("~%"), Prettyprint.lformat("~%%"))
      // The tilde before the line break in the string makes format skip that break and the
      // indentation after it.
      val entr  = Prettyprint.lformat("\\\\ifdef{~A~A}~2%% Axiom ~A~%%~A~%~\n                              \\\\begin{fma}\\\\label{~A ~A}~%~A~%\\\\end{fma}", LatexBasic.keep_only_letters(str), ax_no, no, com, str, no, lfma)
      entr :: pp_latex_fmas_plus(phis.tail, str, no + 1, text_width)
    }

  /**
   * Prints formulas separated by commas. For each formula it takes the abbreviation paired with it
   * in abbrevs when there is one, and the pretty printed formula otherwise, with the matching
   * length: the abbreviation's length or the formula's LaTeX length. With fit_fmasp,
   * LatexBasic.fit_pairlist groups the entries into lines within text_width − offset; otherwise
   * each entry is a line of its own. Lines after the first start with prefix and are joined by ",
   * \\" and a newline; an empty list gives "".
   */
  def pp_latex_fmas_abbrevs_offset(fmas: List[Expr], abbrevs: List[(Expr, String)], offset: Int, prefix: String,
                                   fit_fmasp: Boolean, text_width: Int) = {
    val xfmas = fmas map (phi =>
      orl({val st = ListFct.assocsnd(phi, abbrevs); (st, st.length)},
        {
          val i = phi.pp_latex_fma_plus(offset, prefix, false, fit_fmasp, text_width)
          (i, LatexBasic.latex_length(phi))
        }))

    val lis   = if (fit_fmasp) LatexBasic.fit_pairlist(xfmas, 0, text_width - offset)
    else xfmas map (List(_))
    val lines = lis map (li => Prettyprint.lformat("~{~A~^, ~}", Primitive.fsts(li)))
    val line1 = if (lines.isEmpty) "" else lines.head
    val rline = if (lines.isEmpty) Nil
    else lines.tail map (l => Prettyprint.lformat("~A~A", prefix, l))
    if (lines.isEmpty) ""
    else Prettyprint.lformat("~{~A~^, \\\\~%~}", line1 :: rline)
  }

  /**
   * Sequents are pretty printed one after another, separated by blank lines around a horizontal
   * rule raised by \vspace{-1.5ex}.
   */
  def pp_latex_seqlist(seqs: List[Seq], fit_fmasp: Boolean, text_width: Int) =
    Prettyprint.lformat("~{~A~2%~^\\vspace{-1.5ex}\\_\\hrulefill \\_~2%~}",
      seqs map (seq => seq.pp_latex_seq(fit_fmasp, text_width)))

  /**
   * Each declaration is printed by its own pp_latex_declaration and joined with the same separator
   * as pp_latex_pdl.
   */
  def pp_latex_declarations(asmp: Boolean, declls: List[Anydeclaration], text_width: Int) =
    Prettyprint.lformat("~{~A~^;~2%\\bigskip~2%~}", declls map (_.pp_latex_declaration(asmp, text_width)))

  /**
   * One generated-by clause per line, separated by LaTeX line breaks.
   */
  def latex_genlist(gens: List[Gen]): String = {
    val lgens = gens map (_.latex_gen)
    Prettyprint.lformat("~{~A~^\\\\~}", lgens)
  }

  /**
   * Prints formulas one per line, each but the last followed by a comma, and ends with a newline.
   * A short diamond, strong diamond or box formula gets ", " and additional after it; in the long
   * form of latex_seq, additional is a line break. Any other formula gets its comma through
   * latex_fma's own additional argument. An empty list gives "".
   */
  def latex_flist[A](ind_hyp: Boolean, additional: A, flist: List[Expr]): String =
    if (flist.isEmpty) ""
    else if (flist.tail.isEmpty) Prettyprint.lformat("~A~%", flist.head.latex_fma(ind_hyp, ""))
    else if ((flist.head.diap || flist.head.sdiap || flist.head.boxp) && LatexBasic.is_short_fma(ind_hyp, flist.head))
      Prettyprint.lformat("~A, ~A~%~A", flist.head.latex_fma(ind_hyp, ""), additional, latex_flist(ind_hyp, additional, flist.tail))
    else Prettyprint.lformat("~A~%~A", flist.head.latex_fma(ind_hyp, ", "), latex_flist(ind_hyp, additional, flist.tail))

  /**
   * Sequents separated by a horizontal rule; the last one is followed by a newline.
   */
  def latex_seqlist(ind_hyp: Boolean, seqlist: List[Seq]): String =
    if (seqlist.isEmpty) ""
    else if (seqlist.tail.isEmpty) Prettyprint.lformat("~A~%", seqlist.head.latex_seq(ind_hyp))
    else Prettyprint.lformat("~A~%\\_\\hrulefill \\_~%~A", seqlist.head.latex_seq(ind_hyp), latex_seqlist(ind_hyp, seqlist.tail))

  /**
   * Each declaration sits in a minipage of full text width after \bigskip, printed by
   * latex_procdecl in its non-asmp form with bold braces.
   */
  def latex_pdll_h(ll: List[Procdecl]): String =
    if (ll.isEmpty) ""
    else Prettyprint.lformat("\\bigskip~2%\\begin{minipage}{\\textwidth}~%~A~%\\end{minipage}~2%~A",
      ll.head.latex_procdecl(false), latex_pdll_h(ll.tail))

  /**
   * Short form of a formula list, with positions counted from actpos (1 for the first formula).
   * When the position reaches from, the formulas from there up to to − 1 become a single Γ, and
   * counting goes on at to with from and to cleared, so Γ appears once. The formula at position
   * indhyp is shown as H. With five formulas, from 2, to 4 and indhyp 0 the result is "f1, Γ, f4,
   * f5"; since positions start at 1, a from or indhyp of 0 never matches.
   */
  def latex_short_flist(flist: List[Expr], actpos: Int, indhyp: Int, from: Int, to: Int): String =
    if (flist.isEmpty) ""
    else if (actpos == from) {
      val newflist = flist.drop(to - from)
      if (newflist.isEmpty) "$\\Gamma$"
      else Prettyprint.lformat("$\\Gamma$, ~A", latex_short_flist(newflist, to, indhyp, 0, 0))
    }
    else if (flist.tail.isEmpty) if (actpos == indhyp) "H" else flist.head.latex_short_fma
    else if (actpos == indhyp) Prettyprint.lformat("H, ~A", latex_short_flist(flist.tail, actpos + 1, indhyp, from, to))
    else Prettyprint.lformat("~A, ~A", flist.head.latex_short_fma, latex_short_flist(flist.tail, actpos + 1, indhyp, from, to))
}

import kiv.latex.LatexSequent._

/**
 * Mixed into Expr. latex_pl_fma gives a one-line form with parentheses chosen by precedence, and
 * latex_fma puts long modal formulas into tabbing environments. The pp_latex_* methods break
 * formulas over lines by width; pp_latex_fma_plus is their entry point and the one they call back
 * for subformulas.
 */
trait LatexSequentExpr {
  self: Expr =>

  /**
   * Each conjunct of self goes on a line of its own: the first after tab1 and \taba, the others
   * after tab and \And, all lines ending in a LaTeX line break. Disjunctions, implications,
   * equivalences and quantified formulas get parentheses. longp is not read.
   */
  def latex_con[A](longp: A, tab1: String, tab: String): String = {
    val phis  = self.split_conjunction
    val ope   = "\\And"
    val lphis = phis map (phi => {
      val brackets = phi.disp || phi.impp || phi.equivp || phi.allp || phi.exp
      val lphi     = phi.latex_fma(false, "")
      if (brackets) Prettyprint.lformat("(~A)", lphi) else lphi
    })

    val rphis = lphis.tail map (lphi => Prettyprint.lformat("~A ~A ~A", tab, ope, lphi))
    Prettyprint.lformat("~A \\taba ~A \\\\~%~{~A~^\\\\~%~}", tab1, lphis.head, rphis)
  }

  /**
   * Two-line layout of a binary formula, with self as left side and phi2 as right side. A
   * conjunction is spread over lines by latex_con; any other side goes on one line after tab or
   * ope. brackets1 and brackets2 wrap the left and the right part in parentheses.
   */
  def latex_imp_equiv_h[A](longp: A, ope: String, tab: String, phi2: Expr, brackets1: Boolean, brackets2: Boolean) = {
    val lphi1  = if (self.conp) latex_con(true, tab, tab) else Prettyprint.lformat("~A ~A", tab, self.latex_fma(false, ""))
    val lphi1a = if (brackets1) Prettyprint.lformat("(~A)", lphi1) else lphi1
    val lphi2  = if (phi2.conp) phi2.latex_con(true, ope, tab) else Prettyprint.lformat("~A ~A", ope, phi2.latex_fma(false, ""))
    val lphi2a = if (brackets2) Prettyprint.lformat("(~A)", lphi2) else lphi2
    Prettyprint.lformat("~A \\\\~%~A~%", lphi1a, lphi2a)
  }

  /**
   * Self is an implication. Nested implications, equivalences and quantified formulas on either
   * side are parenthesised, and the premise line starts at the \tabi tab stop.
   */
  def latex_imp_h[A](longp: A): String = {
    val ope      = "\\Imp"
    val phi1     = self.fma1
    val phi2     = self.fma2
    val brackets1 = phi1.impp || phi1.equivp || phi1.allp || phi1.exp
    val brackets2 = phi2.impp || phi2.equivp || phi2.allp || phi2.exp
    phi1.latex_imp_equiv_h(longp, ope, "\\tabi", phi2, brackets1, brackets2)
  }

  /**
   * Header of a rely-guarantee diamond: variables, then rely, guarantee, invariant and run
   * formulas and the program; callers append the formula after it. A short program keeps the
   * header on one line. A long one opens a tabbing environment with a tab stop after \Do and
   * prints the program with braces.
   */
  def latex_rgdia: String =
    if (LatexBasic.is_short_stm(self.prog)) Prettyprint.lformat("\\Do: ~A \\mid ~A, ~A, ~A, ~A, ~A\\Dc ", latex_vlist(self.vl), self.rely.latex_pl_fma, self.guar.latex_pl_fma, self.inv.latex_pl_fma, self.run.latex_pl_fma, self.prog.latex_stm(true, false))
    else Prettyprint.lformat("~%\\begin{tabbing}~%\\Do\\= \\+~A | ~A, ~A, ~A, ~A, ~A\\Dc~\n                                       \\- ~%\\end{tabbing}~%",
      latex_vlist(self.vl), self.rely.latex_pl_fma, self.guar.latex_pl_fma, self.inv.latex_pl_fma,
      self.run.latex_pl_fma, self.prog.latex_stm(true, true))

  /**
   * Box counterpart of latex_rgdia, without the run formula.
   */
  def latex_rgbox: String =
    if (LatexBasic.is_short_stm(self.prog)) Prettyprint.lformat("\\Bo ~A | ~A, ~A, ~A, ~A\\Bc ", latex_vlist(self.vl), self.rely.latex_pl_fma, self.guar.latex_pl_fma, self.inv.latex_pl_fma, self.prog.latex_stm(true, false))
    else Prettyprint.lformat("~%\\begin{tabbing}~%\\Bo:\\= \\+~A | ~A, ~A, ~A, ~A\\Bc~\n                                       \\- ~%\\end{tabbing}~%",
      latex_vlist(self.vl), self.rely.latex_pl_fma, self.guar.latex_pl_fma, self.inv.latex_pl_fma,
      self.prog.latex_stm(true, true))

  /**
   * One-line rendering. A subformula is wrapped in parentheses when it binds more loosely than its
   * position needs, as the cases below check shape by shape. The ~( ~) case conversion prints the
   * logical constants in lower case.
   */
  def latex_pl_fma: String = self match {
    case FormulaPattern.True() => Prettyprint.lformat("~(~A~)", self)
    case FormulaPattern.False() => Prettyprint.lformat("~(~A~)", self)
    // A quantifier's body is parenthesised only when it is an if-then-else; lambda follows the
    // same rule.
    case All(vl, phi) => if (phi.itep) Prettyprint.lformat("\\All ~A. (~A)", latex_vlist(vl), phi.latex_pl_fma)
    else Prettyprint.lformat("\\All ~A. ~A", latex_vlist(vl), phi.latex_pl_fma)
    case Ex(vl, phi) => if (phi.itep) Prettyprint.lformat("\\Ex ~A. (~A)", latex_vlist(vl), phi.latex_pl_fma)
    else Prettyprint.lformat("\\Ex ~A. ~A", latex_vlist(vl), phi.latex_pl_fma)
    case Lambda(vl, phi) => if (phi.itep) Prettyprint.lformat("$\\lambda$ ~A. (~A)", latex_vlist(vl), phi.latex_pl_fma)
    else Prettyprint.lformat("$\\lambda$ ~A. ~A", latex_vlist(vl), phi.latex_pl_fma)
    // A negated compound gets parentheses. A negated equation with true on either side is shown as
    // \Not of the other term, any other negated equation with ≠, and a negated predicate by
    // latex_pred(true).
    case FormulaPattern.Neg(phi) => if (phi.conp || phi.disp || phi.impp || phi.equivp || phi.itep)
      Prettyprint.lformat("\\Not (~A)", phi.latex_pl_fma)
    else if (phi.eqp) {
      if (phi.term2.truep) Prettyprint.lformat("\\Not ~A", phi.term1.latex_term)
      else if (phi.term1.truep) Prettyprint.lformat("\\Not ~A", phi.term2.latex_term)
      else Prettyprint.lformat("~A $\\neq$ ~A", phi.term1.latex_term, phi.term2.latex_term)
    }
    else if (phi.predp) phi.latex_pred(true)
    else Prettyprint.lformat("\\Not ~A", phi.latex_pl_fma)

    // Conjuncts are parenthesised when they are disjunctions, implications, quantified or
    // if-then-else formulas, or equivalences whose right side is not true.
    case FormulaPattern.Con(phi1, phi2) => val left_fma = if (phi1.disp || phi1.impp || (phi1.equivp && !phi1.fma2.truep) || phi1.allp || phi1.exp || phi1.itep) Prettyprint.lformat("(~A)", phi1.latex_pl_fma)
    else phi1.latex_pl_fma

      val right_fma = if (phi2.disp || phi2.impp || (phi2.equivp && !phi2.fma2.truep) || phi2.allp || phi2.exp || phi2.itep) Prettyprint.lformat("(~A)", phi2.latex_pl_fma)
      else phi2.latex_pl_fma

      Prettyprint.lformat("~A \\And ~A", left_fma, right_fma)

    // Same rule as for conjunctions, except that conjunctions inside a disjunction stay bare.
    case FormulaPattern.Dis(phi1, phi2) => Prettyprint.lformat("~A \\Or ~A", if (phi1.impp || (phi1.equivp && !phi1.fma2.truep) || phi1.allp || phi1.exp || phi1.itep) Prettyprint.lformat("(~A)", phi1.latex_pl_fma)
    else phi1.latex_pl_fma,
      if (phi2.impp || (phi2.equivp && !phi2.fma2.truep) || phi2.allp || phi2.exp || phi2.itep) Prettyprint.lformat("(~A)", phi2.latex_pl_fma)
      else phi2.latex_pl_fma)

    // Nested implications, equivalences, quantified and if-then-else formulas are parenthesised on
    // both sides, so a → (b → c) keeps its parentheses.
    case FormulaPattern.Imp(phi1, phi2) => Prettyprint.lformat("~A \\Imp ~A",
      if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp || phi1.itep) Prettyprint.lformat("(~A)", phi1.latex_pl_fma) else phi1.latex_pl_fma,
      if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp || phi2.itep) Prettyprint.lformat("(~A)", phi2.latex_pl_fma) else phi2.latex_pl_fma)

    // Equivalence applies the implication rule to both sides.
    case FormulaPattern.Equiv(phi1, phi2) => Prettyprint.lformat("~A \\Equiv ~A",
      if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp || phi1.itep) Prettyprint.lformat("(~A)", phi1.latex_pl_fma)
      else phi1.latex_pl_fma,
      if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp || phi2.itep) Prettyprint.lformat("(~A)", phi2.latex_pl_fma)
      else phi2.latex_pl_fma)

    // An equation with true on one side is a boolean term used as a formula and is shown as that
    // term alone; otherwise it is "t1 = t2".
    case FormulaPattern.Eq(term1, term2) => if (term2.truep) term1.latex_term else if (term1.truep) term2.latex_term else Prettyprint.lformat("~A = ~A", term1.latex_term, term2.latex_term)
    case FormulaPattern.Pred(_, _) => self.latex_pred(false)
    // If-then-else is shown as "c ⊃ a ; b".
    case FormulaPattern.Ite(fma1, fma2, fma3) => Prettyprint.lformat("~A $\\supset$ ~A ; ~A", fma1.latex_pl_fma, fma2.latex_pl_fma, fma3.latex_pl_fma)
    // After a modal program the formula stays bare when it is atomic or satisfies WPFmap, and is
    // parenthesised otherwise; the program is printed in asmp form without braces.
    case Diae(prog, fma, _) => Prettyprint.lformat("\\Do ~A\\Dc ~A", prog.latex_stm(true, false),
      if (fma.atfmap) fma.latex_pl_fma
      else
        (if (fma.WPFmap) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Sdiae(prog, fma, _) => Prettyprint.lformat("\\DDo ~A\\DDc ~A", prog.latex_stm(true, false),
      if (fma.atfmap) fma.latex_pl_fma
      else
        (if (fma.WPFmap) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Boxe(prog, fma, _) => Prettyprint.lformat("\\Bo ~A\\Bc ~A", prog.latex_stm(true, false),
      if (fma.atfmap) fma.latex_pl_fma
      else
        (if (fma.WPFmap) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    // Both the plain and the exception-labelled last-step formula print as bold "last".
    case Laststep | LastExc(_) => "{\\bf last}"
    // Unary temporal operators leave atomic, WPFmap, last, primed and double-primed operands bare
    // and parenthesise all others.
    case Alw(fma) => Prettyprint.lformat("$\\Boxe$ ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Ev(fma) => Prettyprint.lformat("$\\Diamond$ ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Snx(fma) => Prettyprint.lformat("$\\circ$ ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Wnx(fma) => Prettyprint.lformat("$\\bullet$ ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Pall(fma) => Prettyprint.lformat("A ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    case Pex(fma) => Prettyprint.lformat("E ~A",
      if (fma.atfmap) fma.latex_pl_fma
      else if (fma.WPFmap) fma.latex_pl_fma
      else
        (if (fma.lastp || fma.primep || fma.dprimep) fma.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma.latex_pl_fma)))
    // Binary temporal operators apply the unary rule to each operand.
    case Unless(fma1, fma2) => Prettyprint.lformat("~A {\\bf unless} ~A",
      if (fma1.atfmap) fma1.latex_pl_fma
      else if (fma1.WPFmap) fma1.latex_pl_fma
      else
        (if (fma1.lastp || fma1.primep || fma1.dprimep) fma1.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma1.latex_pl_fma)),
      if (fma2.atfmap) fma2.latex_pl_fma
      else if (fma2.WPFmap) fma2.latex_pl_fma
      else
        (if (fma2.lastp || fma2.primep || fma2.dprimep) fma2.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma2.latex_pl_fma)))
    case Sustains(fma1, fma2) => Prettyprint.lformat("~A {\\bf sustains} ~A",
      if (fma1.atfmap) fma1.latex_pl_fma
      else if (fma1.WPFmap) fma1.latex_pl_fma
      else
        (if (fma1.lastp || fma1.primep || fma1.dprimep) fma1.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma1.latex_pl_fma)),
      if (fma2.atfmap) fma2.latex_pl_fma
      else if (fma2.WPFmap) fma2.latex_pl_fma
      else
        (if (fma2.lastp || fma2.primep || fma2.dprimep) fma2.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma2.latex_pl_fma)))
    case Until(fma1, fma2) => Prettyprint.lformat("~A {\\bf until} ~A",
      if (fma1.atfmap) fma1.latex_pl_fma
      else if (fma1.WPFmap) fma1.latex_pl_fma
      else
        (if (fma1.lastp || fma1.primep || fma1.dprimep) fma1.latex_pl_fma
        else Prettyprint.lformat("(~A)", fma1.latex_pl_fma)),
      if (fma2.atfmap) fma2.latex_pl_fma
      else if (fma2.WPFmap) fma2.latex_pl_fma
      else if (fma2.lastp || fma2.primep || fma2.dprimep) fma2.latex_pl_fma
      else Prettyprint.lformat("(~A)", fma2.latex_pl_fma))
    // A program with its variable list, shown in box brackets as "vl | prog".
    case Varprogexpr(vl, prog) => Prettyprint.lformat("\\Bo: ~A | ~A\\Bc", latex_vlist(vl), prog.latex_stm(true, false))
    // Rely-guarantee forms: the header from latex_rgdia or latex_rgbox, then the formula, which
    // also stays bare when it is a unary temporal formula or a negation.
    case x: Rgdia0 => Prettyprint.lformat("~A~A", latex_rgdia,
      if (x.fma.atfmap) x.fma.latex_pl_fma
      else if (x.fma.WPFmap || x.fma.alwp || x.fma.evp || x.fma.pexp || x.fma.pallp || x.fma.snxp || x.fma.wnxp || x.fma.negp) x.fma.latex_pl_fma
      else Prettyprint.lformat("(~A)", x.fma.latex_pl_fma))
    case x: Rgbox0 => Prettyprint.lformat("~A~A", latex_rgbox,
      if (x.fma.atfmap) x.fma.latex_pl_fma
      else if (x.fma.WPFmap || x.fma.alwp || x.fma.evp || x.fma.pexp || x.fma.pallp || x.fma.snxp || x.fma.wnxp || x.fma.negp) x.fma.latex_pl_fma
      else Prettyprint.lformat("(~A)", x.fma.latex_pl_fma))
    // Any other expression is printed as a term.
    case _ => self.latex_term
  }

  /**
   * Self is a quantified implication. It prints "∀ vl. premise →", a line break, and then the
   * conclusion, which latex_imp_h spreads over lines when it is an implication itself.
   */
  def latex_ind_hyp: String =
    Prettyprint.lformat("\\All ~A. ~A \\Imp\\\\ ~A~%", latex_vlist(self.vl), self.fma.fma1.latex_fma(false, ""),
      if (self.fma.fma2.impp) self.fma.fma2.latex_imp_h(true) else self.fma.fma2.latex_fma(false, ""))

  /**
   * Formulas that satisfy plfmap go to latex_pl_fma, followed by additional. Modal formulas have
   * three layouts. A short program keeps everything on one line. A very short formula after a long
   * program stays inside the tabbing, on the line after the program. Otherwise the program alone
   * is in the tabbing and the formula follows it. additional always ends the text; induction
   * hypotheses are printed in full only with ind_hyp, and as "Ind-Hyp" otherwise.
   */
  def latex_fma(ind_hyp: Boolean, additional: String): String =
    if (self.plfmap) Prettyprint.lformat("~A~A", latex_pl_fma, additional)
    else {
      self match {
        // In the long layouts the program gets braces (begin_endp true) only when the formula goes
        // after the tabbing.
        case Boxe(prog, fma, _) => if (LatexBasic.is_short_stm(prog)) Prettyprint.lformat("\\Bo ~A\\Bc\\ ~A~A", prog.latex_stm(true, false),
          if (fma.atfmap) fma.latex_pl_fma
          else if (fma.WPFmap) fma.latex_fma(ind_hyp, "")
          else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")), additional) else if (LatexBasic.is_very_short_fma(fma))
          Prettyprint.lformat("~%\\begin{tabbing}~%\\Bo\\= \\+~A\\Bc~\n                            \\-~%~A~A~%\\end{tabbing}~%",
            prog.latex_stm(true, false), if (fma.atfmap) fma.latex_pl_fma
            else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
            additional)
        else Prettyprint.lformat("~%\\begin{tabbing}~%\\Bo\\= \\+~A\\Bc\\- ~%\\end{tabbing}~%~A~A", prog.latex_stm(true, true),
          if (fma.atfmap) fma.latex_pl_fma
          else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional)
        case Diae(prog, fma, _) => if (LatexBasic.is_short_stm(prog)) Prettyprint.lformat("\\Do ~A\\Dc\\ ~A~A", prog.latex_stm(true, false),
          if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional) else if (LatexBasic.is_very_short_fma(fma))
          Prettyprint.lformat("~%\\begin{tabbing}~%\\Do\\= \\+~A\\Dc~\n                            \\-~%~A~A~%\\end{tabbing}~%",
            prog.latex_stm(true, false), if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
            additional)
        else Prettyprint.lformat("~%\\begin{tabbing}~%\\Do\\= \\+~A\\Dc\\- ~%\\end{tabbing}~%~A~A", prog.latex_stm(true, true), if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional)
        case Sdiae(prog, fma, _) => if (LatexBasic.is_short_stm(prog)) Prettyprint.lformat("\\DDo ~A\\DDc\\ ~A~A", prog.latex_stm(true, false),
          if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional) else if (LatexBasic.is_very_short_fma(fma))
          Prettyprint.lformat("~%\\begin{tabbing}~%\\DDo\\= \\+~A\\DDc~\n                         \\-~%~A~A~%\\end{tabbing}~%",
            prog.latex_stm(true, false), if (fma.atfmap) fma.latex_pl_fma
            else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
            additional)
        else Prettyprint.lformat("~%\\begin{tabbing}~%\\DDo\\= \\+~A\\DDc\\- ~%\\end{tabbing}~%~A~A", prog.latex_stm(true, true),
          if (fma.atfmap) fma.latex_pl_fma
          else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional)
        // A long rely-guarantee box with a longer formula reuses latex_rgbox, whose tabbing
        // already holds the program.
        case Rgbox0(vl, rely, guar, inv, prog, fma, _) => if (LatexBasic.is_short_stm(prog)) Prettyprint.lformat("\\Bo: ~A | ~A, ~A, ~A, ~A\\Bc\\ ~A~A", latex_vlist(vl),
          rely.latex_pl_fma, guar.latex_pl_fma, inv.latex_pl_fma, prog.latex_stm(true, false),
          if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional) else if (LatexBasic.is_very_short_fma(fma))
          Prettyprint.lformat("~%\\begin{tabbing}~%\\Bo:\\= \\+~A | ~A, ~A, ~A, ~A\\Bc~\n                            \\-~%~A~A~%\\end{tabbing}~%", latex_vlist(vl), rely.latex_pl_fma, guar.latex_pl_fma, inv.latex_pl_fma,
            prog.latex_stm(true, false), if (fma.atfmap) fma.latex_pl_fma
            else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
            additional)
        else Prettyprint.lformat("~A~A~A", latex_rgbox,
          if (fma.atfmap) fma.latex_pl_fma
          else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional)
        // The same three layouts for the rely-guarantee diamond, which adds the run formula.
        case Rgdia0(vl, rely, guar, inv, run, prog, fma, _) => if (LatexBasic.is_short_stm(prog)) Prettyprint.lformat("\\Do: ~A | ~A, ~A, ~A, ~A, ~A\\Dc ~A~A", latex_vlist(vl),
          rely.latex_pl_fma, guar.latex_pl_fma, inv.latex_pl_fma, run.latex_pl_fma,
          prog.latex_stm(true, false),
          if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional) else if (LatexBasic.is_very_short_fma(fma))
          Prettyprint.lformat("~%\\begin{tabbing}~%\\Do\\= \\+~A | ~A, ~A, ~A, ~A, ~A\\Dc~\n                            \\-~%~A~A~%\\end{tabbing}~%", latex_vlist(vl), rely.latex_pl_fma, guar.latex_pl_fma, inv.latex_pl_fma,
            run.latex_pl_fma, prog.latex_stm(true, false),
            if (fma.atfmap) fma.latex_pl_fma else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
            additional)
        else Prettyprint.lformat("~A~A~A", latex_rgdia,
          if (fma.atfmap) fma.latex_pl_fma
          else if (fma.WPFmap) fma.latex_fma(ind_hyp, "") else Prettyprint.lformat("(~A)", fma.latex_fma(ind_hyp, "")),
          additional)
        // Any other formula falls back to latex_pl_fma unless it is an induction hypothesis, whose
        // form depends on ind_hyp.
        case _ => if (!self.is_ind_hyp) Prettyprint.lformat("~A~A", latex_pl_fma, additional)
        else if (ind_hyp) Prettyprint.lformat("~A~A", latex_ind_hyp, additional)
        else Prettyprint.lformat("Ind-Hyp~A", additional)
      }
    }

  /*
  Latex Pretty Printer
 */

  def latex_expr: String =
    // Terms print as terms; everything else prints as a formula with induction hypotheses
    // collapsed.
    if (self.termp) self.latex_term
    else latex_fma(false, "")

  /**
   * Spreads a conjunction over lines. Each conjunct is printed at offset + 2 with a prefix
   * extended by \taba, and by \tabbo before it when bracketsp is set. The first conjunct follows
   * \taba; each further one starts a new line with the caller's prefix and \And. Disjunctions,
   * implications, equivalences, quantified and if-then-else conjuncts are asked to add
   * parentheses. With bracketsp the whole is wrapped in parentheses, and \tabbo keeps the lines
   * aligned past the opening one.
   */
  def pp_latex_con(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val phis = self.split_conjunction
    val bracks = phis map (x => (x, x.disp || x.impp || x.equivp || x.allp || x.exp || x.itep))
    val new_offset = 2 + offset
    val new_prefix = Prettyprint.lformat("~A~A\\taba", prefix, if (bracketsp) "\\tabbo" else "")
    val lfmas  = bracks map (x => (x._1.pp_latex_fma_plus(new_offset, new_prefix, x._2, fitp, text_width)))
    val restfmas = if (bracketsp)
      lfmas.tail map (x => Prettyprint.lformat("~A\\tabbo\\And ~A", prefix, x))
    else
      lfmas.tail map (x => Prettyprint.lformat("~A\\And ~A", prefix, x))

    if (bracketsp) Prettyprint.lformat("(\\taba ~A \\\\~%~{~A~^ \\\\~%~})", lfmas.head, restfmas)
    else
    Prettyprint.lformat("\\taba ~A \\\\~%~{~A~^ \\\\~%~}", lfmas.head, restfmas)
  }

  /**
   * Disjunction counterpart using \tabo and \Or. Conjunctions, and equivalences with true on the
   * right, stay bare inside it.
   */
  def pp_latex_dis(offset: Int, prefix: String, bracketsp: Boolean, fitp:  Boolean, text_width: Int): String = {
    val phis = self.split_disjunction
    val bracks = phis map (x => (x, x.impp || (x.equivp && ! x.fma2.truep) || x.allp || x.exp || x.itep))
    val new_offset = 2 + offset
    val new_prefix = Prettyprint.lformat("~A~A\\tabo", prefix, if (bracketsp) "\\tabbo" else "")
    val lfmas  = bracks map (x => (x._1.pp_latex_fma_plus(new_offset, new_prefix, x._2, fitp, text_width)))
    val restfmas = if (bracketsp)
                       lfmas.tail map (x => Prettyprint.lformat("~A\\tabbo\\Or ~A", prefix, x))
    else lfmas.tail map (x => Prettyprint.lformat("~A\\Or ~A", prefix, x))

    if (bracketsp)
      Prettyprint.lformat("(\\tabo ~A \\\\~%~{~A~^ \\\\~%~})", lfmas.head, restfmas)
    else
      Prettyprint.lformat("\\tabo ~A \\\\~%~{~A~^ \\\\~%~}", lfmas.head, restfmas)
  }

  /**
   * Self is the premise and phi2 the conclusion, each printed at offset + 2 under a \tabi tab
   * stop: the premise first, then a new line with the caller's prefix and \Imp before the
   * conclusion. A quantified premise is parenthesised; a quantified conclusion is not.
   */
  def pp_latex_imp(phi2: Expr, offset: Int, prefix: String,
                   bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val brackets1 = self.impp || self.equivp || self.allp || self.exp || self.itep
    val brackets2 = phi2.impp || phi2.equivp || phi2.itep
    val new_offset = 2 + offset
    val new_prefix = Prettyprint.lformat("~A~A\\tabi", prefix, if (bracketsp) "\\tabbo" else "")
    val lfma1    = self.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
    val lfma2    = phi2.pp_latex_fma_plus(new_offset, new_prefix, brackets2, fitp, text_width)
    if (bracketsp) Prettyprint.lformat("(\\tabi ~A \\\\~%~A\\tabbo\\Imp ~A)", lfma1, prefix, lfma2)
    else
      Prettyprint.lformat("\\tabi ~A \\\\~%~A\\Imp ~A", lfma1, prefix, lfma2)
  }

  /**
   * An equivalence with true on the right is printed as its left side, with the caller's offset,
   * prefix and flags. Other equivalences use the implication layout with \tabe and \Equiv.
   */
  def pp_latex_equiv(phi2: Expr, offset: Int, prefix: String,
                     bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    if (phi2.truep) self.pp_latex_fma_plus(offset, prefix, bracketsp, fitp, text_width)
    else {
      val brackets1 = self.impp || self.equivp || self.allp || self.exp || self.itep
      val brackets2 = phi2.impp || phi2.equivp || phi2.itep
      val new_offset = 2 + offset
      val new_prefix = Prettyprint.lformat("~A~A\\tabe", prefix, if (bracketsp) "\\tabbo" else "")
      val lfma1    = self.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
      val lfma2    = phi2.pp_latex_fma_plus(new_offset, new_prefix, brackets2, fitp, text_width)
      if (bracketsp) Prettyprint.lformat("(\\tabe ~A \\\\~%~A\\tabbo\\Equiv ~A)", lfma1, prefix, lfma2)
      else Prettyprint.lformat("\\tabe ~A \\\\~%~A\\Equiv ~A", lfma1, prefix, lfma2)
    }

  /**
   * Self is the condition and phi2 and phi3 the branches; no part is parenthesised. When the plain
   * text "c : a;" fits at offset + 4, condition and then-branch share the first line and the
   * else-branch goes on the next one, under a \tabe stop at offset + 2. Otherwise all three parts
   * are printed at offset + 3 under a tab stop as wide as "⊃ ": the condition first, then each
   * branch on its own line.
   */
  def pp_latex_ite(phi2: Expr, phi3: Expr, offset: Int, prefix: String,
                   bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val brackets1 = false
    val brackets2 = false
    val brackets3 = false
    if (LatexBasic.fits_line(offset + 4, Prettyprint.xformat("~A : ~A;", self, phi2), text_width)) {
      val prefix2  = Prettyprint.lformat("~A~A", prefix, if (bracketsp) "\\tabbo" else "")
      val offset3  = 2 + offset
      val prefix3  = Prettyprint.lformat("~A\\tabe", prefix2)
      val lfma1    = self.pp_latex_fma_plus(offset, prefix, brackets1, fitp, text_width)
      val lfma2    = phi2.pp_latex_fma_plus(offset, prefix, brackets2, fitp, text_width)
      val lfma3    = phi3.pp_latex_fma_plus(offset3, prefix3, brackets3, fitp, text_width)
      val lphi     = Prettyprint.lformat("~A $\\supset$ ~A ; \\\\~%~A ~A", lfma1, lfma2, prefix3, lfma3)
      if (bracketsp) Prettyprint.lformat("(~A)", lphi) else lphi
    }
    else {
      val prefix2  = Prettyprint.lformat("~A~A", prefix, if (bracketsp) "\\tabbo" else "")
      val new_offset = 3 + offset
      val new_prefix = Prettyprint.lformat("~A~A\\tab{$\\supset\\ $}", prefix, if (bracketsp) "\\tabbo" else "")
      val lfma1    = self.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
      val lfma2    = phi2.pp_latex_fma_plus(new_offset, new_prefix, brackets2, fitp, text_width)
      val lfma3    = phi3.pp_latex_fma_plus(new_offset, new_prefix, brackets3, fitp, text_width)
      val lphi     = Prettyprint.lformat("\\tab{$\\supset\\ $}~A \\\\~%~A $\\supset$ ~A ; \\\\~%~A~A", lfma1, prefix2, lfma2, new_prefix, lfma3)
      if (bracketsp) Prettyprint.lformat("(~A)", lphi) else lphi
    }
  }

  /**
   * Self is the operand of the negation; a compound operand is printed at offset + 2 under \tabn
   * and asked for parentheses.
   */
  def pp_latex_neg(offset: Int, prefix: String,
                   bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val brackets1 = self.conp || self.disp || self.impp || self.equivp || self.itep
    val new_offset = 2 + offset
    val new_prefix = Prettyprint.lformat("~A~A\\tabn", prefix, if (bracketsp) "\\tabbo" else "")
    val lfma1    = self.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
    if (bracketsp) Prettyprint.lformat("(\\Not ~A)", lfma1)
    else
      Prettyprint.lformat("\\Not ~A", lfma1)
  }

  /**
   * Self is the left term. An equation with true on the right shows the left term alone. Otherwise
   * the left term follows a tab stop as wide as "= ", and the right side goes on the next line
   * after the prefix and "=". The right side is printed as a formula that may break again,
   * parenthesised when it is a propositional compound.
   */
  def pp_latex_eq(t2: Expr, offset: Int, prefix: String,
                  bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    if (t2.truep) {
      val lt1 = self.latex_term
      lt1
    }
    else {
      val brackets2 = t2.conp || t2.disp || t2.impp || t2.equivp || t2.itep
      val new_offset = 2 + offset
      val new_prefix = Prettyprint.lformat("~A~A\\tabeq", prefix, if (bracketsp) "\\tabbo" else "")
      val lt1      = self.latex_term
      val lt2      = t2.pp_latex_fma_plus(new_offset, new_prefix, brackets2, fitp, text_width)
      if (bracketsp) Prettyprint.lformat("(\\tab{=\\ }~A \\\\~%~A = ~A)", lt1, prefix, lt2)
      else Prettyprint.lformat("\\tab{=\\ }~A \\\\~%~A = ~A", lt1, prefix, lt2)
    }

  /**
   * Prints "∀ vars." and then the body. newlinep compares text_width with the variables' LaTeX
   * length by integer division. With width 80 and length 9, 80 / 9 = 8 < 10, so the body moves to
   * the next line under \taball at offset + 2. With length 5, 80 / 5 = 16, so the body stays on
   * the line at offset + 2 + 5, under a tab stop as wide as the quantifier text. Only an
   * if-then-else body is parenthesised.
   */
  def pp_latex_all(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val phi1      = self.fma
    val brackets1 = phi1.itep
    val vars      = self.vl
    val lvars     = Prettyprint.lformat("\\All ~A. ", latex_vlist(vars))
    val varlen    = LatexBasic.latex_length(vars)
    val newlinep  = text_width / varlen < 10
    val new_offset = if (newlinep) 2 + offset else 2 + (varlen + offset)
    val new_prefix = Prettyprint.lformat("~A~A~A", prefix,
      if (bracketsp) "\\tabbo" else "",
      if (newlinep) "\\taball"
      else Prettyprint.lformat("\\tab{~A}", lvars))
    val between    = if (newlinep) Prettyprint.lformat(" \\\\~%\\taball ") else ""
    val lfma1      = phi1.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
    val res        = Prettyprint.lformat("~A~A~A", lvars, between, lfma1)
    if (bracketsp) Prettyprint.lformat("(~A)", res) else res
  }

  /**
   * Existential counterpart of pp_latex_all, using \tabex.
   */
  def pp_latex_ex(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val phi1      = self.fma
    val brackets1 = phi1.itep
    val vars        = self.vl
    val lvars     = Prettyprint.lformat("\\Ex ~A. ", latex_vlist(vars))
    val varlen    = LatexBasic.latex_length(vars)
    val newlinep  = text_width / varlen < 10
    val new_offset = if (newlinep) 2 + offset else 2 + (varlen + offset)
    val new_prefix = Prettyprint.lformat("~A~A~A", prefix,
      if (bracketsp) "\\tabbo" else "",
      if (newlinep) "\\tabex"
      else Prettyprint.lformat("\\tab{~A}", lvars))
    val between    = if (newlinep) Prettyprint.lformat(" \\\\~%\\tabex ") else ""
    val lfma1      = phi1.pp_latex_fma_plus(new_offset, new_prefix, brackets1, fitp, text_width)
    val res        = Prettyprint.lformat("~A~A~A", lvars, between, lfma1)
    if (bracketsp) Prettyprint.lformat("(~A)", res) else res
  }

  /**
   * Shared layout for diamonds and boxes: tabo and tabc are the tab stops for the opening and
   * closing bracket, and bo and bc the bracket macros. The program is pretty printed first, at
   * offset + 1. The formula after it is parenthesised when it is a propositional compound, or a
   * quantified formula while bracketsp is set. If it does not fit after the program's end column
   * and that column is at least 10, it moves to a new line under tabo and \tabi at offset + 3.
   * Otherwise it follows the closing bracket at the program's end column + 2, aligned by the
   * program's prefix and tabc.
   */
  def pp_latex_box_or_dia(tabo: String, tabc: String, bo: String, bc: String,
                          offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String = {
    val phi1      = self.fma
    val stm       = self.prog
    val new_offset = (offset + 1)
    val new_prefix = Prettyprint.lformat("~A~A", prefix, tabo)
    val lstmx = stm.pp_latex_stm(true, new_offset, new_prefix, fitp, false, false, text_width)
    val (stm_offset, stm_prefix, lstm) = (lstmx._1, lstmx._2, lstmx._3)
    val bracksp   = phi1.conp || phi1.disp || phi1.impp || phi1.equivp || phi1.itep ||
      (bracketsp && phi1.exp) || (bracketsp && phi1.allp)
    if (!LatexBasic.fits_line(stm_offset, phi1, text_width) &&
        stm_offset >= 10) { val tab = "begin"
      val offset2  = offset + 3
      val prefix2  = Prettyprint.lformat("~A~A\\tabi ", prefix, tabo)
      val lphi     = phi1.pp_latex_fma_plus(offset2, prefix2, bracksp, fitp, text_width)
      Prettyprint.lformat("~A ~A~A\\\\~%~A~A", bo, lstm, bc, prefix2, lphi)
    }
    else {
      val offset2  = (stm_offset + 2)
      val prefix2  = Prettyprint.lformat("~A~A", stm_prefix, tabc)
      val lphi     = phi1.pp_latex_fma_plus(offset2, prefix2, bracksp, fitp, text_width)
      Prettyprint.lformat("~A ~A~A~%~A", bo, lstm, bc, lphi)
    }
  }

  /**
   * The diamond and the strong diamond share the \tabudo and \tabudc stops; the box uses \tabubo
   * and \tabubc.
   */
  def pp_latex_dia(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    pp_latex_box_or_dia("\\tabudo", "\\tabudc", "\\Do", "\\Dc", offset, prefix, bracketsp, fitp, text_width)

  def pp_latex_sdia(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    pp_latex_box_or_dia("\\tabudo", "\\tabudc", "\\DDo", "\\DDc", offset, prefix, bracketsp, fitp, text_width)

  def pp_latex_box(offset: Int, prefix: String, bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    pp_latex_box_or_dia("\\tabubo", "\\tabubc", "\\Bo", "\\Bc", offset, prefix, bracketsp, fitp, text_width)

  /**
   * Entry point of the line-breaking printer. A formula that fits at offset goes on one line
   * through latex_pl_fma, parenthesised when bracketsp is set unless it is a diamond, strong
   * diamond or box. Otherwise its shape picks a layout. For binary connectives, if-then-else and
   * equations, the layout method runs on the first operand and gets the others as arguments.
   * Shapes without a layout stay on one line even when too long.
   */
  def pp_latex_fma_plus(offset: Int, prefix: String,
                        bracketsp: Boolean, fitp: Boolean, text_width: Int): String =
    if (LatexBasic.fits_line(offset, self, text_width)) {
      val lfma = self.latex_pl_fma
      val lfmaa = if (bracketsp && !self.diap && !self.boxp && !self.sdiap) Prettyprint.lformat("(~A)", lfma)
      else Prettyprint.lformat("~A", lfma)
      lfmaa
    }
    else self match {
      case All(vl, phi)                   => pp_latex_all(offset, prefix, bracketsp, fitp, text_width)
      case Ex(vl, phi)                    => pp_latex_ex(offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Con(phi1, phi2) => pp_latex_con(offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Dis(phi1, phi2) => pp_latex_dis(offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Imp(phi1, phi2) => phi1.pp_latex_imp(phi2, offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Equiv(phi1, phi2) => phi1.pp_latex_equiv(phi2, offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Ite(fma1, fma2, fma3) => fma1.pp_latex_ite(fma2, fma3, offset, prefix, bracketsp, fitp, text_width)
      case FormulaPattern.Eq(trm1, trm2) => trm1.pp_latex_eq(trm2, offset, prefix, bracketsp, fitp, text_width)
      // A negated equation is split at the ≠ sign like pp_latex_eq, with the right term on a new
      // line; bracketsp is not applied in this case.
      case FormulaPattern.Neg(fma) if self.fma.eqp => Prettyprint.lformat("\\tab{=\\ }~A \\\\~%~A $\\neq$ ~A",
        fma.term1.latex_term, prefix, fma.term2.latex_term)
      case FormulaPattern.Neg(fma) => fma.pp_latex_neg(offset, prefix, bracketsp, fitp, text_width)
      case Diae(_, _, _) => pp_latex_dia(offset, prefix, bracketsp, fitp, text_width)
      case Sdiae(_, _, _) => pp_latex_sdia(offset, prefix, bracketsp, fitp, text_width)
      case Boxe(_, _, _) => pp_latex_box(offset, prefix, bracketsp, fitp, text_width)
      case _ => val lfma = self.latex_pl_fma
        if (bracketsp) Prettyprint.lformat("(~A)", lfma) else lfma
    }

  /**
   * Pretty printing with fitting of formula lists turned off.
   */
  def pp_latex_fma(offset: Int, prefix: String,
                   bracketsp: Boolean, text_width: Int): String = pp_latex_fma_plus(offset, prefix, bracketsp, false, text_width)

  /**
   * Compact one-line form used by latex_short_seq. Modal formulas show their program and formula,
   * and parentheses follow the latex_pl_fma rules without the if-then-else cases. Any shape not
   * listed is printed to standard output and shown as $\varphi$.
   */
  def latex_short_fma: String = self match {
    case Diae(prog, phi, _) => Prettyprint.lformat("\\Do ~A\\Dc ~A", prog.latex_stm(true, false), phi.latex_short_fma)
    case Boxe(prog, phi, _) => Prettyprint.lformat("\\Bo ~A\\Bc ~A", prog.latex_stm(true, false), phi.latex_short_fma)
    case Sdiae(prog, phi, _)=> Prettyprint.lformat("\\DDo ~A\\DDc ~A", prog.latex_stm(true, false), phi.latex_short_fma)
    case FormulaPattern.Eq(_, _)  |  FormulaPattern.Pred(_, _) |
         FormulaPattern.True() | FormulaPattern.False() => latex_pl_fma
    // Negated binary connectives are parenthesised; negated equations and predicates follow
    // latex_pl_fma.
    case FormulaPattern.Neg(phi) => phi match {
      case FormulaPattern.Con(_, _)  |  FormulaPattern.Dis(_, _) |
           FormulaPattern.Imp(_, _)  |  FormulaPattern.Equiv(_, _) =>
        Prettyprint.lformat("\\Not (~A)", phi.latex_short_fma)
      case FormulaPattern.Eq(term1, term2) =>
        if (term2.truep) Prettyprint.lformat("\\Not ~A", term1.latex_term)
        else if (term1.truep) Prettyprint.lformat("\\Not ~A", term2.latex_term)
        else Prettyprint.lformat("~A $\\neq$ ~A", term1.latex_term, term2.latex_term)
      case FormulaPattern.Pred(_, _) => phi.latex_pred(true)
      case _ => Prettyprint.lformat("\\Not ~A", phi.latex_short_fma)
    }
    case All(vl, phi) => Prettyprint.lformat("\\All ~A.~A", latex_vlist(vl), phi.latex_short_fma)
    case Ex(vl, phi) => Prettyprint.lformat("\\Ex ~A.~A", latex_vlist(vl), phi.latex_short_fma)
    case FormulaPattern.Con(phi1, phi2) =>
      val left_fma = if (phi1.disp || phi1.impp || phi1.equivp || phi1.allp || phi1.exp) Prettyprint.lformat("(~A)", phi1.latex_short_fma)
      else phi1.latex_short_fma
      val right_fma = if (phi2.disp || phi2.impp || phi2.equivp || phi2.allp || phi2.exp) Prettyprint.lformat("(~A)", phi2.latex_short_fma)
      else phi2.latex_short_fma
      Prettyprint.lformat("~A \\And ~A", left_fma, right_fma)

    case FormulaPattern.Dis(phi1, phi2) =>
      Prettyprint.lformat("~A \\Or ~A", if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp) Prettyprint.lformat("(~A)", phi1.latex_short_fma)
      else phi1.latex_short_fma,
        if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp) Prettyprint.lformat("(~A)", phi2.latex_short_fma)
        else phi2.latex_short_fma)
    case FormulaPattern.Imp(phi1, phi2) =>
      Prettyprint.lformat("~A \\Imp ~A", if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp) Prettyprint.lformat("(~A)", phi1.latex_short_fma)
    else phi1.latex_short_fma,
                          if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp) Prettyprint.lformat("(~A)", phi2.latex_short_fma)
      else phi2.latex_short_fma)
    case FormulaPattern.Equiv(phi1, phi2) =>
      Prettyprint.lformat("~A \\Equiv ~A",
        if (phi1.impp || phi1.equivp || phi1.allp || phi1.exp) Prettyprint.lformat("(~A)", phi1.latex_short_fma)
        else phi1.latex_short_fma,
        if (phi2.impp || phi2.equivp || phi2.allp || phi2.exp) Prettyprint.lformat("(~A)", phi2.latex_short_fma)
        else phi2.latex_short_fma)
    case _ =>
      println(Prettyprint.lformat("~A", self))
      "$\\varphi$"
  }

  /**
   * An expression in a program (a test, a value) prints as term or formula, on one line.
   */
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String = latex_expr
  /**
   * An expression used as a statement takes one line: the column advances by its LaTeX length and
   * the prefix gains a tab stop as wide as its text.
   */
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean, dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String) =
    (offset + LatexBasic.latex_length(self), Prettyprint.lformat("~A\\tab{~A}", prefix, latex_expr), latex_expr)
}

trait LatexSequentAssign {
  self: Assign =>
  /**
   * A random assignment yields its variable and None, which latex_asgs prints as "?"; otherwise
   * get_real_var_term_h peels the update terms.
   */
  def get_real_var_term: (Expr, Option[PExpr]) = {
    if (self.rasgp) (self.vari, None)
    else get_real_var_term_h(self.vari, self.term)
  }

}

trait LatexSequentVdecl {
  self: Vdecl =>

  /**
   * A random declaration is shown with "?" as its value, an ordinary one with its term in asmp
   * statement form.
   */
  def latex_vardecl: String = self match {
    case Rvardecl(_) => Prettyprint.lformat("~A = ?", self.vari.latex_term)
    case Vardecl(_, term) => Prettyprint.lformat("~A = ~A", self.vari.latex_term, term.latex_stm(true, false))
  }
}

trait LatexSequentSubstlist {
  self: Substlist =>

  /**
   * An empty substitution yields "". Variables and terms are merged by ListFct.special_merge into
   * the alternating list that latex_substlist reads. The brackets are braced so that LaTeX does
   * not read a "[" right after the optional line break as the optional argument of \\.
   */
  def pp_latex_substlist(prefix: String, newlinep: Boolean): String =
    if (self.suvarlist.isEmpty) ""
    else Prettyprint.lformat("~A~A{[}~A{]}",
      if (newlinep) Prettyprint.lformat("\\\\~%") else "",
      prefix,
      latex_substlist(ListFct.special_merge(self.suvarlist, self.sutermlist)))
}

trait LatexSequentPAp {
  self: PAp =>

  /**
   * Applied program function: the function part and each argument in statement form, with the
   * arguments separated by commas.
   */
  def latex_stm(asmp: Boolean, begin_endp: Boolean): String =
    Prettyprint.lformat("~A(~{~A~^, ~})", self.pfct.latex_stm(asmp, false), self.ptermlist map (_.latex_stm(asmp, false)))
  /**
   * One line; the column advances by the LaTeX length of the whole application.
   */
  def pp_latex_stm(asmp: Boolean, offset: Int, prefix: String, fitp: Boolean, dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String) = {
    val lstm = latex_stm(asmp, begin_endp)
    (offset + LatexBasic.latex_length(self), Prettyprint.lformat("~A\\tab{~A}", prefix, lstm), lstm)
  }
}

/**
 * Mixed into Prog. latex_stm gives the fixed layout and pp_latex_stm the width-driven one, which
 * falls back to latex_stm whenever a statement fits.
 */
trait LatexSequentProg {
  self: Prog =>

  /**
   * Keywords are bold; braces are plain for asmp and bold otherwise, as in latex_tl. Parts of if,
   * while, loop, let and choose get braces when they are compounds, with no tabbing commands (latex_part);
   * another compound gets them only with begin_endp, and a long one is set as lines of a tabbing. A long
   * parallel or choice is latex_tl's tabbing form with begin_endp; without it (as outside a tabbing) it
   * is its parts (latex_part) in braces, the operator on a line of its own between them.
   */
  def latex_stm (asmp: Boolean, begin_endp: Boolean): String = self match {
    case Skip => "{\\bf skip}"
    case Abort => "{\\bf abort}"
    // A call lists its value parameters, then after a semicolon its variable parameters, and its
    // out parameters after another semicolon only when there are any. A bounded call adds "times"
    // and its count expression.
    case _: Call | _: Bcall =>
      val lcall = Prettyprint.lformat("~A(~{~A~^, ~}; ~{~A~^; ~})", LatexSym.latex(self.proc), self.apl.avalueparams map (_.latex_stm(asmp, false)),
        (self.apl.avarparams :: List(self.apl.aoutparams).filter(_.nonEmpty)) map LatexBasic.latex_termlist)
      if (self.bcallp) Prettyprint.lformat("~A {\\bf times} ~A", lcall, self.cxp.latex_term) else lcall
    case Parasg1(asgs) => latex_asgs(asgs)
    // Starred variants of if, while, let and choose get "*" after the keyword; the else part
    // appears only when present.
    case p: AnyIf => Prettyprint.lformat("{\\bf if~A} ~A {\\bf then} ~A~A", if (p.itlifp) "*" else "", p.bxp.latex_stm(asmp, false),
      latex_part(asmp, p.prog1), p.optprog2.fold("")(p2 => Prettyprint.lformat(" {\\bf else} ~A", latex_part(asmp, p2))))
    case p@AnyWhile(bxp, prog) => Prettyprint.lformat("{\\bf while~A} ~A {\\bf do} ~A", if (p.itlwhilep) "*" else "",
      bxp.latex_stm(asmp, false), latex_part(asmp, prog))
    case Loop(prog, cxp) => Prettyprint.lformat("{\\bf loop} ~A {\\bf times} ~A", latex_part(asmp, prog), cxp.latex_term)
    case p@AnyLet(vdl, prog) => Prettyprint.lformat("{\\bf let~A} ~A {\\bf in} ~A", if (p.itlletp) "*" else "", latex_vdl(vdl), latex_part(asmp, prog))
    // The ifnone part is left out when it is abort.
    case p: AnyChoose => Prettyprint.lformat("{\\bf choose~A} ~A {\\bf with} ~A {\\bf in} ~A~A", if (p.itlchoosep) "*" else "",
      latex_vlist(p.choosevl), p.simplebxp.latex_pl_fma, latex_part(asmp, p.prog),
      if (p.prog2 == Abort) "" else Prettyprint.lformat(" {\\bf ifnone} ~A", latex_part(asmp, p.prog2)))
    // split_parallel with compp flattens nested sequences into one list, and each statement in it
    // is printed with begin_endp false.
    case _: Comp =>
      val stms = split_parallel(self, _.compp()) map (_.latex_stm(asmp, false))
      if (!LatexBasic.is_short_stm(self))
        Prettyprint.lformat(if (!begin_endp) "~{~A~^; \\\\~%~}"
        else if (asmp) "\\{\\= \\+\\\\ ~% ~{~A~^; \\\\~%~} \\-\\\\ ~% \\}"
        else "{\\bf be}\\= {\\bf gin} \\+\\\\ ~% ~{~A~^; \\\\~%~} \\-\\\\ ~% {\\bf \\}}", stms)
      else Prettyprint.lformat(if (!begin_endp) "~{~A~^; ~}" else if (asmp) "\\{ ~{~A~^; ~} \\}" else "{\\bf \\{} ~{~A~^; ~} {\\bf \\}}", stms)
    // The guard sends only long parallels and choices without begin_endp here; short ones, or any
    // with begin_endp, fall to the latex_tl cases below.
    case _: IntPar | _: Spar | _: Apar | _: Por | _: Itlpor if !begin_endp && !LatexBasic.is_short_stm(self) =>
      val operator = self match {
        case p: IntPar => if (p.fair) "$\\mid\\mid_i$" else "$\\mid\\mid_{nfi}$"
        case _: Spar => "$\\mid\\mid_s$"
        case _: Apar => "$\\mid\\mid_a$"
        case _: Por => "{\\bf OR}"
        case _ => "{\\bf OR*}"
      }
      Prettyprint.lformat(if (asmp) "\\{ ~A \\\\~%~A \\\\~%~A \\}" else "{\\bf \\{} ~A \\\\~%~A \\\\~%~A {\\bf \\}}",
        latex_part(asmp, self.prog1), operator, latex_part(asmp, self.prog2))
    case p: IntPar => if (p.fair) latex_ipar(asmp, self) else latex_nfipar(asmp, self)
    case _: Spar => latex_spar(asmp, self)
    case _: Apar => latex_apar(asmp, self)
    case _: Por => latex_por(asmp, self)
    case _: Itlpor => latex_itlpor(asmp, self)
    // Any other statement: its plain print converted by LatexSym.latex.
    case _ => LatexSym.latex(Prettyprint.lformat("~A", self))
  }

  // a part in its plain form, a compound one in braces; its line breaks (\\) hold in and outside a
  // tabbing: latex_pl_fma and latex_short_fma print it outside any tabbing, latex_fma inside one
  private def latex_part(asmp: Boolean, stm: PExpr): String = if (!stm.compp()) stm.latex_stm(asmp, false)
    else Prettyprint.lformat(if (asmp) "\\{ ~A \\}" else "{\\bf \\{} ~A {\\bf \\}}", stm.latex_stm(asmp, false))

  /**
   * A statement that fits goes on one line. Otherwise a compound puts each statement on a line of
   * its own, if, while and let put their body on the next line, indented by the keyword, and the
   * parallel and choice forms use the layout of pp_latex_tl.
   */
  def pp_latex_stm (asmp: Boolean, offset: Int, prefix: String, fitp: Boolean,
                    dont_indentp: Boolean, begin_endp: Boolean, text_width: Int): (Int, String, String) = {
    // One-line result: the column advances by est_len and the prefix gains a tab stop as wide as
    // the text.
    def oneline = {
      val lstm = latex_stm(asmp, begin_endp)
      (offset + est_len(asmp, self), Prettyprint.lformat("~A\\tab{~A}", prefix, lstm), lstm)
    }
    // the part stm on a new line after the head (if any), indented by kw of width len
    def pp_part(head: String, kw: String, len: Int, stm: PExpr) = {
      // The part is printed at offset + len under a tab stop over kw and a space, with begin_endp
      // true so that a compound part gets braces. With an empty head the text is kw followed by
      // the part, as used for else. Otherwise it is the head, a line break, the prefix, the tab
      // over kw and the part. The column and prefix returned come from the part.
      val (noffset, nprefix, lstm) = stm.pp_latex_stm(asmp, offset + len, Prettyprint.lformat("~A\\tab{~A }", prefix, kw),
        fitp, dont_indentp, true, text_width)
      (noffset, nprefix, if (head.isEmpty) Prettyprint.lformat("~A ~A", kw, lstm)
      else Prettyprint.lformat("~A\\\\~%~A\\tab{~A }~A", head, prefix, kw, lstm))
    }
    // fits_line tests the whole statement at the current offset before any case is chosen.
    if (LatexBasic.fits_line(offset, self, text_width)) oneline
    else self match {
      // Statements of a sequence are printed at offset + 2 when braces are added and at offset
      // otherwise. Each one after the first starts with prefix1, which holds the tab stop over the
      // opening brace. The returned column adds 2 for the closing brace, and the prefix gains a
      // tab stop over it.
      case _: Comp =>
        val (bo, bc) = if (!begin_endp) ("", "") else if (asmp) ("\\{ ", " \\}") else ("{\\bf \\{} ", " {\\bf \\}}")
        val prefix1 = Prettyprint.lformat("~A\\tab{~A}", prefix, bo)
        val lstms = split_parallel(self, _.compp()) map (_.pp_latex_stm(asmp, offset + (if (begin_endp) 2 else 0), prefix1,
          fitp, dont_indentp, false, text_width))
        (lstms.last._1 + (if (begin_endp) 2 else 0), Prettyprint.lformat("~A\\tab{~A}", lstms.last._2, bc),
          Prettyprint.lformat("~A~{~A~^; \\\\~%~}~A", bo, lstms.head._3 :: (lstms.tail map (l => prefix1 + l._3)), bc))
      // The then part is indented by the width of if (3). The else part, when present, is indented
      // by the width of else (5), and the column and prefix then come from it.
      case p: AnyIf =>
        val kw = if (p.itlifp) "{\\bf if*}" else "{\\bf if}"
        val lthen = pp_part(Prettyprint.lformat("~A ~A {\\bf then}", kw, p.bxp.latex_stm(asmp, false)), kw, 3, p.prog1)
        p.optprog2.fold(lthen)(p2 => {
          val lelse = pp_part("", "{\\bf else}", 5, p2)
          (lelse._1, lelse._2, Prettyprint.lformat("~A\\\\~%~A~A", lthen._3, prefix, lelse._3))
        })
      // while indents its body by 6; let, below, by 4.
      case p@AnyWhile(bxp, prog) =>
        val kw = if (p.itlwhilep) "{\\bf while*}" else "{\\bf while}"
        pp_part(Prettyprint.lformat("~A ~A {\\bf do}", kw, bxp.latex_stm(asmp, false)), kw, 6, prog)
      case p@AnyLet(vdl, prog) =>
        val kw = if (p.itlletp) "{\\bf let*}" else "{\\bf let}"
        pp_part(Prettyprint.lformat("~A ~A {\\bf in}", kw, latex_vdl(vdl)), kw, 4, prog)
      // Only interleavings of the same fairness are flattened together, and the statement is
      // rebuilt with p's labels and precedence for the fit test.
      case p: IntPar => pp_latex_tl[Boolean, Boolean](if (p.fair) "$\\mid\\mid_i$" else "$\\mid\\mid_{nfi}$", IntPar(p.lbl1, _, p.lbl2, _, p.fair, p.precedence), 4,
        (x => x.intparp && x.asInstanceOf[Prog].fair == p.fair))(self, asmp, offset, prefix, fitp, dont_indentp, begin_endp, text_width)
      case _: Spar => pp_latex_spar(self, asmp, offset, prefix, fitp, dont_indentp, begin_endp, text_width)
      case _: Apar => pp_latex_apar(self, asmp, offset, prefix, fitp, dont_indentp, begin_endp, text_width)
      case _: Por => pp_latex_por(self, asmp, offset, prefix, fitp, dont_indentp, begin_endp, text_width)
      case _: Itlpor => pp_latex_itlpor(self, asmp, offset, prefix, fitp, dont_indentp, begin_endp, text_width)
      // Other statements, such as loop, choose and calls, stay on one line even when too long.
      case _ => oneline
    }
  }
}

/**
 * Mixed into Seq; a sequent prints as antecedent, \Fol and succedent.
 */
trait LatexSequentSeq {
  self: Seq =>

  /**
   * Sums the widths of all formulas, starting from offsetr and using an abbreviation's length
   * where abbrevs has one. Below text_width the sequent takes one line from offsetr: with offsetr
   * 0 and widths 20, 30 and 25, the total of 75 fits a width of 80. Otherwise formulas are printed
   * at offsetr + 2 under a \tabf stop, the antecedent on the first line and \Fol with the
   * succedent on the next. When one side is empty, the other shares the line with \Fol.
   */
  def pp_latex_seq_abbrevs_offset(abbrevs: List[(Expr, String)], offsetr: Int, prefixr: String,
                                  fit_fmasp: Boolean, text_width: Int): String = {
    val ant_fmas   = self.ant
    val suc_fmas   = self.suc
    val offset     = offsetr + 2
    val fma_lens   = (ant_fmas ::: suc_fmas).foldLeft[Int](offsetr)((x: Int, phi: Expr) => (x + orl(ListFct.assocsnd(phi, abbrevs).length, LatexBasic.latex_length(phi))))

    if (fma_lens < text_width) {
      val lant = pp_latex_fmas_abbrevs_offset(ant_fmas, abbrevs, offsetr, prefixr, fit_fmasp, text_width)
      val lsuc =  pp_latex_fmas_abbrevs_offset(suc_fmas, abbrevs, offsetr, prefixr, fit_fmasp, text_width)
      Prettyprint.lformat("~A \\Fol ~A", lant, lsuc)
    } else {
      val prefix = Prettyprint.lformat("~A \\tabf ", prefixr)
      val lant   = pp_latex_fmas_abbrevs_offset(ant_fmas, abbrevs, offset, prefix, fit_fmasp, text_width)
      val lsuc   = pp_latex_fmas_abbrevs_offset(suc_fmas, abbrevs, offset, prefix, fit_fmasp, text_width)
      if (ant_fmas.isEmpty) Prettyprint.lformat("\\Fol ~A", lsuc)
      else if (suc_fmas.isEmpty) Prettyprint.lformat("~A \\Fol", lant)
      else Prettyprint.lformat("\\tabf ~A \\\\~%~A\\Fol ~A", lant, prefixr, lsuc)
    }
  }

  /**
   * Starts at column 0 with an empty prefix.
   */
  def pp_latex_seq_abbrevs(abbrevs: List[(Expr, String)], fit_fmasp: Boolean, text_width: Int): String =
    pp_latex_seq_abbrevs_offset(abbrevs, 0, "", fit_fmasp, text_width)

  /**
   * No abbreviations.
   */
  def pp_latex_seq(fit_fmasp: Boolean, text_width: Int): String = pp_latex_seq_abbrevs(Nil, fit_fmasp, text_width)

  /**
   * bracketsp and prefix are not read; the sequent starts at offset with an empty prefix and
   * without fitting.
   */
  def pp_latex_seq_offset[A, B](offset: Int, bracketsp: A, prefix: B, text_width: Int): String = pp_latex_seq_abbrevs_offset(Nil, offset, "", false, text_width)

  /**
   * A sequent with no antecedent and a single succedent formula is printed as that formula alone,
   * without a turnstile.
   */
  def pp_latex_seqfma_offset[A](offset: Int, bracketsp: A, prefix: String, text_width: Int): String =
    if (self.ant.isEmpty && 1 == self.suc.length)
      self.suc.head.pp_latex_fma_plus(offset, prefix, false,  false, text_width)
    else pp_latex_seq_abbrevs_offset(Nil, offset, "", false, text_width)

  /**
   * The same block layout as pp_latex_fmas_plus, for one sequent and headed "Sequent".
   */
  def pp_latex_seq_plus(str: String, no: Int, text_width: Int): String = {
    val lseq  = pp_latex_seq(false, text_width)
    val ax_no = LatexBasic.int_To_qhex(no, 2)
    val com   = Prettyprint.lformat("~A", self)
      .replace(Prettyprint.lformat("~%"), Prettyprint.lformat("~%%"))
    val entr  = Prettyprint.lformat("\\\\ifdef{~A~A}~2%% Sequent ~A~%%~A~%~\n                              \\\\begin{fma}\\\\label{~A ~A}~%~A~%\\\\end{fma}", LatexBasic.keep_only_letters(str), ax_no, no, com, str, no, lseq)
    entr
  }

  /**
   * Short sequents take one line. Long ones go into a flushleft environment with \Fol as a
   * paragraph of its own and a line break after each short modal formula. Only the antecedent gets
   * the ind_hyp flag.
   */
  def latex_seq(ind_hyp: Boolean): String =
    if (LatexBasic.is_short_seq(ind_hyp, self))
      Prettyprint.lformat("~%~A \\Fol ~A~%", latex_flist(ind_hyp, "", self.ant), latex_flist(false, "", self.suc))
    else
      Prettyprint.lformat("~%\\begin{flushleft}~%~\n                                       ~A~2%\\Fol~2%~A~%~\n                                       \\end{flushleft}~2%", latex_flist(ind_hyp, "\\\\", self.ant), latex_flist(false, "\\\\", self.suc))

  /**
   * The antecedent formulas at positions from to to − 1 collapse to Γ and the one at indhyp
   * becomes H; the succedent is never shortened.
   */
  def latex_short_seq(indhyp: Int, from: Int, to: Int): String =
    Prettyprint.lformat("~A \\Fol ~A~%", latex_short_flist(self.ant, 1, indhyp, from, to),
      latex_short_flist(self.suc, 1, 0, 0, 0))
}

trait LatexSequentProcdecl {
  self: Procdecl =>

  /**
   * The head shows the value parameters, or only the variable parameters when there are no value
   * ones, in which case the var keyword is left out. With both kinds, the head stays on one line
   * when the plain "name(params)" fits at column 0. Otherwise the variable parameters move to a
   * second line aligned after "name(". A declaration that fits takes one line with its body in
   * braces; otherwise the body is pretty printed from column 0 between braces on lines of their
   * own.
   */
  def pp_latex_procdecl(asmp: Boolean, text_width: Int): String = {
    val na            = self.proc
    val v_list        = self.fpl
    val body          = self.prog
    val lna           = LatexSym.latex(na)
    val lfvals        = LatexBasic.latex_termlist(v_list.fvalueparams)
    val lfvars        = LatexBasic.latex_termlist(v_list.fvarparams)
    val head = if (v_list.fvarparams.isEmpty) Prettyprint.lformat("~A(~A)", lna, lfvals)
    else if (v_list.fvalueparams.isEmpty)
      Prettyprint.lformat("~A(~A)", lna, lfvars)
    else if (LatexBasic.fits_line(0, Prettyprint.xformat("~A(~A)", na, v_list), text_width))
      Prettyprint.lformat("~A(~A; {\\bf var} ~A)", lna, lfvals, lfvars)
    else
      Prettyprint.lformat("~A(~A;\\\\~%~\n                                 \\tab{~A(}{\\bf var} ~A)", lna, lfvals, lna, lfvars)

    if (LatexBasic.fits_line(0, self, text_width))
      Prettyprint.lformat(if (asmp) "~%~A \\{ ~A \\};~%" else "~%~A {\\bf \\{} ~A {\\bf \\}};~%", head, body.latex_stm(asmp, false))
    else {
      val offset = 0
      val prefix = ""
      val lbody  = body.pp_latex_stm(asmp, offset, prefix, true, false, false, text_width)._3
      Prettyprint.lformat(if (asmp) "~A \\\\~%~\n                   \\{\\\\~%~\n                    ~A\\\\~%~\n                   \\}"
      else "~A \\\\~%~\n                   {\\bf \\{}\\\\~%~\n                    ~A\\\\~%~\n                   {\\bf \\}}", head, lbody)
    }
  }

  /**
   * The parameter text is the value parameters, then "; var" and the variable parameters when
   * there are any, with no semicolon when there are no value parameters. A short declaration takes
   * one line; any other goes into a tabbing with the body indented under a tab stop inside the
   * bold "begin".
   */
  def latex_procdecl(asmp: Boolean): String = {
    val na            = self.proc
    val v_list        = self.fpl
    val body          = self.prog
    val lna           = LatexSym.latex(na)
    val lfvals        = latex_vlist(v_list.fvalueparams)
    val lfvars = if (v_list.fvarparams.isEmpty) lfvals
    else Prettyprint.lformat("~A~A{\\bf var} ~A", lfvals, if (lfvals == "") "" else "; ", latex_vlist(v_list.fvarparams))
    val lbody         = body.latex_stm(asmp, false)
    if (LatexBasic.is_short_procdecl(self))
      Prettyprint.lformat(if (asmp) "~%~A(~A) \\{ ~A \\}~%" else "~%~A(~A) {\\bf \\{} ~A {\\bf \\}}~%", lna, lfvars, lbody)
    else Prettyprint.lformat("~%\\\\begin{tabbing}~%~A(~A)\\\\\\\\~%{\\\\bf be}\\\\= {\\\\bf gin}~\n                   \\\\+ \\\\\\\\ ~%~A \\\\- \\\\\\\\ ~% {\\\\bf \\\\}} ~%\\\\end{tabbing}~%", lna, lfvars, lbody)
  }
}

trait LatexSequentGen {
  self: Gen =>

  /**
   * Prints the sorts, "freely" when freep holds, "generated by" and then the constants followed by
   * the functions, ending with a semicolon.
   */
  def latex_gen: String = {
    val lsos    = self.gensortlist map (a_so => LatexSym.latex(a_so))
    val lconsts = self.genconstlist map (a_co => LatexSym.latex(a_co))
    val lfcts   = self.genfctlist map (a_fct => LatexSym.latex(a_fct))
    val lops    = lconsts ::: lfcts
    val lfr     = if (self.freep) "{\\bf freely} " else ""
    Prettyprint.lformat("~{~A~^, ~} ~A {\\bf generated by} ~{~A~^, ~};", lsos, lfr, lops)
  }
}

/**
 * Mixed into Lemmagoal; each method dispatches on the kind of goal.
 */
trait LatexSequentLemmagoal {
  self: Lemmagoal =>

  /**
   * Sequent goals are pretty printed, declarations in asmp form and generated-by clauses in their
   * fixed form; Noethgoal prints its operator symbol through LatexSym.latex with 2. Each Nogoal
   * kind prints Seq.null_seq.
   */
  def pp_latex_goal(fit_fmasp: Boolean, text_width: Int): String = self match {
    case Seqgoal(seq) => seq.pp_latex_seq(fit_fmasp, text_width)
    case Declarationgoal(_, pd) => pd.pp_latex_procdecl(true, text_width)
    case Gengoal(s) => s.latex_gen
    case Noethgoal(s) => LatexSym.latex(s.opsym, 2)
    case Nogoalseq => Seq.null_seq.pp_latex_seq(fit_fmasp, text_width)
    case Nogoaldecl => Seq.null_seq.pp_latex_seq(fit_fmasp, text_width)
    case Nogoalnoeth => Seq.null_seq.pp_latex_seq(fit_fmasp, text_width)
    case Nogoalgen => Seq.null_seq.pp_latex_seq(fit_fmasp, text_width)
  }

  /**
   * Fixed-layout counterpart of pp_latex_goal; here declarations use the non-asmp form with bold
   * braces.
   */
  def latex_goal(ind_hyp: Boolean): String = self match {
    case Seqgoal(seq) => seq.latex_seq(ind_hyp)
    case Declarationgoal(_, pd) => pd.latex_procdecl(false)
    case Gengoal(s) => s.latex_gen
    case Noethgoal(s) => LatexSym.latex(s.opsym, 2)
    case Nogoalseq => Seq.null_seq.latex_seq(ind_hyp)
    case Nogoaldecl => Seq.null_seq.latex_seq(ind_hyp)
    case Nogoalnoeth => Seq.null_seq.latex_seq(ind_hyp)
    case Nogoalgen => Seq.null_seq.latex_seq(ind_hyp)
  }

  /**
   * Abbreviations, offset and prefix reach only sequent goals and the Nogoal kinds; declarations
   * use the non-asmp form.
   */
  def pp_latex_goal_abbrevs_offset(abbrevs: List[(Expr, String)], offsetr: Int, prefixr: String,
                                   fit_fmasp: Boolean, text_width: Int): String = self match {
    case Seqgoal(seq) => seq.pp_latex_seq_abbrevs_offset(abbrevs, offsetr, prefixr, fit_fmasp, text_width)
    case Declarationgoal(_, pd) => pd.pp_latex_procdecl(false, text_width)
    case Gengoal(s) => s.latex_gen
    case Noethgoal(s) => LatexSym.latex(s.opsym, 2)
    case Nogoalseq =>
      Seq.null_seq.pp_latex_seq_abbrevs_offset(abbrevs, offsetr, prefixr, fit_fmasp, text_width)
    case Nogoaldecl => Seq.null_seq.pp_latex_seq_abbrevs_offset(abbrevs, offsetr, prefixr, fit_fmasp, text_width)
    case Nogoalnoeth => Seq.null_seq.pp_latex_seq_abbrevs_offset(abbrevs, offsetr, prefixr, fit_fmasp, text_width)
    case Nogoalgen => Seq.null_seq.pp_latex_seq_abbrevs_offset(abbrevs, offsetr, prefixr, fit_fmasp, text_width)
  }
}
