package kiv.rule

//term replacement
import kiv.expr.Expr
import kiv.prog.{Assign, ProgConstrs}
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

trait EquationAssign {this: Assign =>

  /**
   * path is relative to the assigned term. The variable is kept and only the right-hand side is
   * rewritten.
   */
  def replace_term_assign(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (Assign, List[Csimprule]) = {
     val (newasgterm, simplist) = term replace_term_pexpr(newterm, path, oldterm, acilist)
     (ProgConstrs.mkasg(vari, newasgterm), simplist)
  }

}
