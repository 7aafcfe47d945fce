package kiv.rule

//term replacement
import kiv.expr.Expr
import kiv.prog.{Assign, Casg, ProgConstrs}
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

trait EquationAssign {this: Assign =>

  /**
   * path is relative to the assigned term (the chooseterm of a choose assignment). The variable
   * and the kind of assignment are kept and only the right-hand side is rewritten.
   */
  def replace_term_assign(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (Assign, List[Csimprule]) = {
     val (newasgterm, simplist) = term replace_term_pexpr(newterm, path, oldterm, acilist)
     // the chooseterm is an Expr, so its replacement is one too
     (if (casgp) Casg(vari, newasgterm.asInstanceOf[Expr]) else ProgConstrs.mkasg(vari, newasgterm), simplist)
  }

}
