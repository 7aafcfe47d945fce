/*
 * Gives an operation symbol its LaTeX declaration forms: syntax class from arity and priority, the
 * symbol with dots marking argument places, the priority clause, and full function or predicate
 * declarations in inline and tabular form. Every declaration method joins three pieces in the same
 * order: symbol form from latex_fctprddef_sym, sort text, then priority from latex_fctprddef_prio.
 * Tabular variants provide cells for the tabulars built in LatexSpecification. The partial
 * variants produce the same text as the total ones.
 */
package kiv.latex

import kiv.expr._

import kiv.printer.Prettyprint._

import kiv.util._

import kiv.latex.LatexSym._

import kiv.latex.LatexSpecification._

trait LatexSpecificationNumOp {
  this: NumOp =>
  /**
   * Binary with any nonzero priority counts as infix; unary symbols use priority 1 for postfix and
   * -1 for prefix.
   */
  def infixfctp = argtypes.length == 2 && prioint != 0

  def postfixfctp = argtypes.length == 1 && 1 == prioint

  def prefixfctp = argtypes.length == 1 && -1 == prioint

  def latex_constdef_sym = lformat("~A ", latex(this))

  /**
   * With alwaysp false, no clause is printed for priority 0 or 5 or for non-infix symbols.
   * Otherwise a negative priority prints as its absolute value with "left": -9 gives " {\bf prio}
   * 9 {\bf left}", and 9 gives " {\bf prio} 9". With alwaysp true even priority 0 is printed.
   */
  def latex_fctprddef_prio(alwaysp: Boolean): String = {
    val pri = prioint
    val lprio =
      if (!alwaysp && (pri == 0 || 5 == pri)) ""
      else if (!alwaysp && !infixfctp) ""
      else if (pri < 0) lformat(" {\\bf prio} ~A {\\bf left}", 0 - pri)
      else lformat(" {\\bf prio} ~A", pri)
    lprio
  }

  /**
   * Builds the symbol with "." marking each argument position, and chooses the pattern from the
   * first character of the printed name.
   */
  def latex_fctprddef_sym = {
    val lfct = latex(this)
    val str = lformat("~A", this)
    // Only the first character decides the bracket case; everything else goes to the default
    // branch.
    val strfst = StringFct.substring(str, 0, 1)
    val lsym = strfst match {
      // Closing-bracket symbol printed as $\rceil$. The printed name from index 2 onward becomes a
      // subscript, and an empty rest gives the bare bracket.
      case "\u2309" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("$\\rceil$") else lformat("$\\rceil_{~A}$", strrest)
        println(lformat("~A", rstr))
        val anz = argtypes.length
        val theprio = prioint
        // Argument placement for bracket symbols: one argument gives "open . close"; priority 1
        // gives two arguments inside; priority -1 puts the second argument after the bracket;
        // otherwise the first argument comes before the opening bracket.
        if (anz == 1) lformat("$\\lceil$ . ~A ", rstr) else
          if (theprio == 1) lformat("$\\lceil$ . , . ~A ", rstr) else
            if (theprio == -1) lformat("$\\lceil$ . ~A . ", rstr) else
              lformat(". $\\lceil$ . ~A ", rstr)
      }
      // Same scheme as the previous case, rendered with $\lfloor$ and $\rfloor$.
      case "\u230b" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("$\\rfloor$") else lformat("$\\rfloor_{~A}$", strrest)
        println(lformat("~A", rstr))
        val anz = argtypes.length
        val theprio = prioint
        if (anz == 1) lformat("$\\lfloor$ . ~A ", rstr) else
          if (theprio == 1) lformat("$\\lfloor$ . , . ~A ", rstr) else
            if (theprio == -1) lformat("$\\lfloor$ . ~A . ", rstr) else
              lformat(". $\\lfloor$ . ~A ", rstr)
      }
      // Same scheme with corner brackets.
      case "\u231d" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("$\\urcorner$") else lformat("$\\urcorner_{~A}$", strrest)
        println(lformat("~A", rstr))
        val anz = argtypes.length
        val theprio = prioint
        if (anz == 1) lformat("$\\ulcorner$ . ~A ", rstr) else
          if (theprio == 1) lformat("$\\ulcorner$ . , . ~A ", rstr) else
            if (theprio == -1) lformat("$\\ulcorner$ . ~A . ", rstr) else
              lformat(". $\\ulcorner$ . ~A ", rstr)
      }
      // Same scheme with semantic brackets \Lsem and \Rsem, which are macros the LaTeX preamble
      // has to provide.
      case "\u27e7" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("$\\Rsem$") else lformat("$\\Rsem_{~A}$", strrest)
        println(lformat("~A", rstr))
        val anz = argtypes.length
        val theprio = prioint
        if (anz == 1) lformat("$\\Lsem$ . ~A ", rstr) else
          if (theprio == 1) lformat("$\\Lsem$ . , . ~A ", rstr) else
            if (theprio == -1) lformat("$\\Lsem$ . ~A . ", rstr) else
              lformat(". $\\Lsem$ . ~A ", rstr)
      }
      // Braces are escaped as \{ and \}; the subscripted form wraps the closing brace in \mbox
      // inside math mode.
      case "}" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("\\}") else lformat("$\\mbox{\\}}_{~A}$", strrest)
        val anz = argtypes.length
        val theprio = prioint
        if (anz == 1) lformat("\\{ . ~A ", rstr) else
          if (theprio == 1) lformat("\\{ . , . ~A ", rstr) else
            if (theprio == -1) lformat("\\{ . ~A . ", rstr) else
              lformat(". \\{ . ~A ", rstr)
      }
      // Square-bracket symbols always print as ". [ . ]", whatever their arity or priority.
      case "]" => {
        val strrest = StringFct.substring(str, 2, str.length)
        val rstr = if (strrest == "") lformat("$]$") else lformat("$]_{~A}$", strrest)
        lformat(". $[$ . ~A ", rstr)
      }
      // Ordinary symbols: infix ". f . ", postfix ". f ", prefix "f . ", otherwise just the symbol
      // with a trailing space.
      case  _  => if (infixfctp) lformat(". ~A . ", lfct)
      else if (postfixfctp) lformat(". ~A ", lfct)
      else if (prefixfctp) lformat("~A . ", lfct)
      else lformat("~A ", lfct)
    }
    lsym
  }

  /**
   * Symbol form followed by the priority clause, used for constructors, test predicates and
   * re-prioritised renamings.
   */
  def latex_fctprddef_sym_prio(alwaysp: Boolean) = {
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(alwaysp)
    lformat("~A~A", lsym, lprio)
  }

  /**
   * Example: an infix + of priority 9 over nat gives ". + .  : nat $\times$ nat \Imp  nat  {\bf
   * prio} 9;".
   */
  def latex_fctdef = {
    val lsos = latex_fctdef_sorts(this)
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  def latex_pfctdef = {
    System.err.println("TODO: latex ignored domain of partial fct")
    val lsos = latex_fctdef_sorts(this)
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  /**
   * Tabular row: the symbol in the first cell, then the &-separated cells from
   * latex_fctdef_sorts_tab, with the priority and ";" in the last cell.
   */
  def latex_fctdef_tab = {
    val lsos = latex_fctdef_sorts_tab(this)
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  def latex_pfctdef_tab = {
    System.err.println("TODO: latex ignored domain of partial fct")
    val lsos = latex_fctdef_sorts_tab(this)
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  /**
   * Predicate cells have no arrow or target type, only the colon and the argument types.
   */
  def latex_prddef_sorts_tab = lformat("& : & ~{~A~^ $\\times$ ~}",
    argtypes.map(so => so.latex_basictype))

  def latex_prddef_sorts = lformat(" : ~{~A~^ $\\times$ ~}",
    argtypes.map(so => so.latex_basictype))

  /**
   * Inline predicate declaration such as "p : nat $\times$ nat;".
   */
  def latex_prddef = {
    val lsos = latex_prddef_sorts
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  def latex_pprddef = {
    System.err.println("TODO: latex ignored domain of partial prd")
    val lsos = latex_prddef_sorts
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio) }

  def latex_prddef_tab = {
    val lsos = latex_prddef_sorts_tab
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

  def latex_pprddef_tab = {
    System.err.println("TODO: latex ignored domain of partial prd")
    val lsos = latex_prddef_sorts_tab
    val lsym = latex_fctprddef_sym
    val lprio = latex_fctprddef_prio(false)
    lformat("~A~A~A;", lsym, lsos, lprio)
  }

}
