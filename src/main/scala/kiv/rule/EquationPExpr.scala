/*
 * Dispatches term search and term replacement on a program expression to the method for its kind
 * (expression, program or PAp), so callers can recurse into any child without knowing which kind
 * it is. Each method returns the chosen method's result unchanged.
 */
package kiv.rule

//term replacement
import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.prog.Prog
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

trait EquationPExpr {this: PExpr =>

  def find_pexpr_paths(sterm : Expr, bvars : List[Xov], ntermvars : List[Xov], acilist : ACIList) : List[List[Int]] =
    this match {
      case pe : Expr => pe.find_expr_paths(sterm, bvars, ntermvars, acilist)
      case pr : Prog => pr.find_prog_paths(sterm, bvars, ntermvars, acilist)
      case pap : PAp => pap.find_pap_paths(sterm, bvars, ntermvars, acilist)
    }

  def replace_term_pexpr(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (PExpr, List[Csimprule]) =
    this match {
      case pe : Expr => pe.replace_term_expr(newterm, path, oldterm, acilist)
      case pr : Prog => pr.replace_term_prog(newterm, path, oldterm, acilist)
      case pap : PAp => pap.replace_term_pap(newterm, path, oldterm, acilist)
    }

}
