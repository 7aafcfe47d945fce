package kiv.rule

//term replacement
import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns

trait EquationPAp {this: PAp =>

  /**
   * Paths as for an application Ap: 0 leads into the function, 1 :: i into the i-th argument
   * (counted from 0).
   */
  def find_pap_paths(sterm : Expr, bvars : List[Xov], ntermvars : List[Xov], acilist : ACIList) : List[List[Int]] =
    pfct.find_pexpr_paths(sterm, bvars, ntermvars, acilist).map(0 :: _) :::
      ptermlist.zipWithIndex.flatMap { case (arg, i) => arg.find_pexpr_paths(sterm, bvars, ntermvars, acilist).map(1 :: i :: _) }

  /**
   * Replaces oldterm at path (see find_pap_paths) by newterm; fails on a path that leads nowhere.
   */
  def replace_term_pap(newterm : Expr, path : List[Int], oldterm : Expr, acilist : ACIList) : (PExpr, List[Csimprule]) =
    path match {
      case 0 :: rest =>
        val (spfct, simplist) = pfct.replace_term_pexpr(newterm, rest, oldterm, acilist)
        (PAp(spfct, ptermlist), simplist)
      case 1 :: i :: rest if i >= 0 && i < ptermlist.length =>
        val (sarg, simplist) = ptermlist(i).replace_term_pexpr(newterm, rest, oldterm, acilist)
        (PAp(pfct, ptermlist.updated(i, sarg)), simplist)
      case _ => Basicfuns.fail()
    }
}
