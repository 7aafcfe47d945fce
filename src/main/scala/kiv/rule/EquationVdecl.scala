/*
 * Rewrites a variable declaration's term along a path, keeps its variable, rebuilds the
 * declaration with mkvardecl and returns the simplifier rules from the rewrite.
 */
package kiv.rule

//term replacement
import kiv.expr.Expr
import kiv.prog.{ProgConstrs, Vdecl}
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

trait EquationVdecl {this: Vdecl =>

  def replace_term_vardecl(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (Vdecl, List[Csimprule]) = {
     val (newvdclterm, simplist) = term replace_term_pexpr(newterm, path, oldterm, acilist)
     (ProgConstrs.mkvardecl(vari,newvdclterm), simplist)
  }

}
