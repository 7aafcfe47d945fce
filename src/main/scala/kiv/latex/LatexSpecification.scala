/*
 * Builds the LaTeX text for the parts of a specification signature: sorts, constants, total and
 * partial functions and predicates, variables, procedures, and renaming and mapping lists. Each
 * section builder takes a list and returns the empty string for an empty list, an inline line for
 * one entry, and a line-broken block or a tabular block for several entries. Rows come from
 * per-symbol methods on the symbol types themselves, such as latex_fctdef_tab. The signature and
 * spec printers use gobble_names to get a list of spec names long enough to index safely.
 */
package kiv.latex

import kiv.expr._

import kiv.spec._

import kiv.prog._

import kiv.printer.Prettyprint._

import kiv.util._

import kiv.latex.LatexSym._

import kiv.latex.LatexBasic._

object LatexSpecification {
  /**
   * Returns the supplied names, padded with generated names up to n entries. Any names beyond n
   * are kept unchanged. Generated names are prefix followed by a number and are appended in
   * ascending order. Example: prefix "the-spec", n 3, List("A") gives "A", then recursion with n 2
   * on an empty list, which gives the-spec1 and then the-spec2.
   */
  def gobble_names_h[A](prefix:A, n:Int, ok_names:List[String]):List[String] =
    // When n reaches 0, the rest of ok_names is returned whole, so surplus names survive.
    if (n == 0) ok_names
    else if (ok_names == List()) gobble_names_h(prefix, n-1, List()) ::: List(lformat("~A~A", prefix, n))
         else ok_names.head :: gobble_names_h(prefix, n-1, ok_names.tail) 


  /**
   * Entry point for the recursive padder; callers index the result up to n-1 without checking its
   * length.
   */
  def gobble_names[A](prefix:A, n:Int, ok_names:List[String]):List[String] =
    gobble_names_h(prefix, n, ok_names)

  def latexs(x:List[String]):List[String] = x.map(y => latex(y))

  /**
   * Empty sort list gives ""; otherwise one line such as "{\bf sorts} a, b;" with the sorts joined
   * by commas.
   */
  def latex_sortdefs(sos:List[Type]):String = {
    val lsos = sos.map(so => so.latex_type)
    if (sos == List()) ""
    else lformat("{\\bf sorts} ~{~A~^, ~};", lsos) }

  def latex_constdefs(cos:List[NumOp]):String = {
    // Each constant becomes "name : type;".
    val lcos = cos.map(co => lformat("~A : ~A;", latex(co), co.typ.latex_type))
    // Exactly one constant stays on the heading line; two or more are each put on their own LaTeX
    // line after the heading.
    if (cos == List()) ""
    else if (1 == cos.length)
         lformat("{\\bf constants} ~{~A~^ ~}", lcos)
         else lformat("{\\bf constants}\\\\~%~\n                        ~{~A~^ \\\\~%~}", lcos) }

  /**
   * Produces the tabular cells of one function row: colon, argument types joined by $\times$,
   * arrow, and target type, each in its own column. This fills the middle of the six-column
   * tabular built in latex_fctdefs.
   */
  def latex_fctdef_sorts_tab(the_fct:NumOp):String = {
    val lsos = lformat("& : & ~{~A~^ $\\times$ ~} & \\Imp & ~A &", the_fct.argtypes.map(so => so.latex_basictype), the_fct.targettype.latex_type)
    lsos }

  /**
   * Non-tabular form of the same sort signature, used when a section has a single function.
   */
  def latex_fctdef_sorts(the_fct:NumOp):String = {
    val lsos = lformat(" : ~{~A~^ $\\times$ ~} \\Imp  ~A ", the_fct.argtypes.map(so => so.latex_basictype), the_fct.targettype.latex_type)
    lsos }

  /**
   * Several functions are laid out as an lclcll tabular with one row each, so symbols, colons and
   * arrows line up; a single function uses the inline latex_fctdef form instead.
   */
  def latex_fctdefs(the_fcts:List[NumOp]):String = {
    val lfcts = the_fcts.map(x => x.latex_fctdef_tab)
    if (the_fcts == List()) ""
    else if (1 == the_fcts.length) lformat("{\\bf functions} ~A", the_fcts.head.latex_fctdef)
         else lformat("{\\bf functions}\\\\~%~\n                        \\tabe\\begin{tabular}{lclcll}~%~\n                        ~{~A \\\\~%~}~\n                        \\end{tabular}", lfcts) }

  /**
   * Same layout as latex_fctdefs, under a "partial functions" heading and built from the
   * partial-function row methods.
   */
  def latex_pfctdefs( the_fcts:List[Op]):String = {
    val lfcts = the_fcts.map(x => x.latex_pfctdef_tab)
    if (the_fcts == List()) ""
    else if (the_fcts.length == 1) lformat("{\\bf partial functions} ~A", the_fcts.head.latex_pfctdef)
         else lformat("{\\bf partial functions}\\\\~%~\n                        \\tabe\\begin{tabular}{lclcll}~%~\n                        ~{~A \\\\~%~}~\n                        \\end{tabular}", lfcts) }
    
  /**
   * Predicates have no target type, so the tabular has fewer columns (lcll) than the function one.
   */
  def latex_prddefs(the_prds:List[Op]):String = {
    val lprds = the_prds.map(x => x.latex_prddef_tab)
    if (the_prds == List()) ""
    else if (1 == the_prds.length) lformat("{\\bf predicates} ~A", the_prds.head.latex_prddef)
         else lformat("{\\bf predicates}\\\\~%~\n                        \\tabe\\begin{tabular}{lcll}~%~\n                        ~{~A~^\\\\~%~}~%~\n                        \\end{tabular}", lprds) }
 
  /**
   * Same as latex_prddefs, with the partial-predicate row methods and heading.
   */
  def latex_pprddefs(the_prds:List[Op]):String = {
    val lprds = the_prds.map(x => x.latex_pprddef_tab)
    if (the_prds == List()) ""
    else if (the_prds.length == 1) lformat("{\\bf partial predicates} ~A", the_prds.head.latex_pprddef)
         else lformat("{\\bf partial predicates}\\\\~%~\n                        \\tabe\\begin{tabular}{lcll}~%~\n                        ~{~A~^\\\\~%~}~%~\n                        \\end{tabular}", lprds) }
    
  def latex_vardefs(the_vars:List[Xov]):String = {
    // Groups the variables with Variables.sort_vars_to_sort; each group is printed on one line,
    // and the type and flexible flag are taken from the group's first variable.
    val mvars = Variables.sort_vars_to_sort(the_vars)
    // A group renders like "x, y: nat;" or "x, y: nat flexible;".
    val lvars = mvars.map(x => lformat("~A: ~A~A;", latex_termlist(x), x.head.typ.latex_type, if (x.head.flexiblep) " flexible" else ""))
    // The empty test is on the input variables, while the single-line test counts groups, so
    // several variables of one group still print inline.
    if (the_vars == List()) ""
    else if (1 == lvars.length) lformat("{\\bf variables} ~{~A~^ ~}", lvars)
         else lformat("{\\bf variables}\\\\~%~\n                           ~{\\tabe ~A~^\\\\~%~}~%", lvars) }

  def latex_procdefs(proc_defs:List[Proc]):String = {
    // One procedure prints inline; several go into an lll tabular built from latex_procdef_tab
    // rows.
    val lprocs = proc_defs.map(x => x.latex_procdef_tab)
    if (proc_defs == List()) ""
    else if (1 == proc_defs.length) lformat("{\\bf procedures} ~A", proc_defs.head.latex_procdef)
         else lformat("{\\bf procedures}\\\\~%~\n                        \\tabe\\begin{tabular}{lll}~%~\n                        ~{~A~^\\\\~%~}~%~\n                        \\end{tabular}", lprocs) }

  def latex_symrens(op_rens:List[Symren]):String = {
    // Renamings that map a symbol to itself render as "" in latex_symren and are dropped here, so
    // they add no stray "; " separators.
    val lrens = Primitive.remove("", op_rens.map(x => x.latex_symren))
    lformat("~{~A~^; ~}", lrens) }

  def latex_symmaps(sym_maps:List[Symmap]):String = {
    // Identity procedure maps render as "" and are filtered out before joining with "; ".
    val lmaps = Primitive.remove("", sym_maps.map(x => x.latex_symmap))
    lformat("~{~A~^; ~}", lmaps) }


  /**
   * Data sort definitions are concatenated with no separator; each one already ends with its own
   * line break.
   */
  def latex_datasortdefs(so_defs:List[Datasortdef]):String = {
    val lsos = so_defs.map(x => x.latex_datasortdef)
    lformat("~{~A~}", lsos)
  }

  /**
   * Empty list gives ""; otherwise a headed block with each procedure declaration printed in long
   * form and separated by \bigskip.
   */
  def latex_uniform_restriction_pdls(unif_pdls : List[Procdecl]) =
    if (unif_pdls == List()) ""
    else lformat("~2%\\bigskip~2%~\n               {\\bf uniform restriction declarations:}~2%~{~A~2%\\bigskip~2%~}~2%",
            unif_pdls.map(a_procdecl => a_procdecl.pp_latex_procdecl(true, param_latex_short_text)))

  /**
   * Pairs the LaTeX form of each symbol with the LaTeX form of its comment; list_ovcomments does
   * the same for variables.
   */
  def list_symcomments(com_li : List[(NumOp, String)]) : List[(String, String)] = com_li.map({case ((n, comment)) => (latex(n), latex(comment))})
  def list_ovcomments(com_li : List[(Xov, String)]) : List[(String, String)] = com_li.map({case ((n, comment)) => (latex(n), latex(comment))})

  /**
   * Collects the symbol-comment pairs of every data sort definition, in list order.
   */
  def datasortdefs_symcomments(data_defs : List[Datasortdef]) : List[(String, String)] = Primitive.FlatMap((x : Datasortdef) => x.datasortdef_symcomments, data_defs)

}
