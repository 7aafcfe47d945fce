package kiv.instantiation

import kiv.expr._
import kiv.mvmatch.Mv
import kiv.mvmatch.Termmv
import kiv.rewrite.ACIList
import kiv.util.Basicfuns.fail

/**
 * Matching of the leading statement of a program formula (this) against the leading statement of
 * another one (cmpprog), used when instances or substitutions are searched for formulas with
 * programs. The variables vars of this statement become term metavariables; matching them against
 * cmpprog gives the terms for them. The rest formulas are returned unchanged, together with the
 * variables xvars. Fails if the statements do not match.
 */
trait FindInstsPExpr { this: PExpr =>

  private def progmatch(vars: List[Xov], cmpprog: PExpr): List[(Xov, Expr)] = {
    val mvars = vars
    val ali = mvars.map(x => (x, Termmv(Symbol("$" + x.xovsym.name), x.typ, x.flexiblep, false)))
    val pattern = mvtize_h_pexpr(ali)
    val mt = pattern.patmatch_pexpr(cmpprog, Mv.newMVMatch())
    ali.flatMap { case (x, mv) => mt.get(mv).toList.map(t => (x, t.asInstanceOf[Expr])) }
  }

  def do_match_prog(vars: List[Xov], cmpprog: PExpr, substfma: Expr, cmpfma: Expr, restsubstfma: Expr, restcmpfma: Expr,
                    xvars: List[Xov], acilist: ACIList): (Instlist, Expr, Expr, List[Xov]) = {
    if (typ != cmpprog.typ) fail
    val pairs = progmatch(vars, cmpprog)
    (Instlist(pairs.toMap, Map()), restsubstfma, restcmpfma, xvars)
  }

  def do_match_prog_subst(vars: List[Xov], cmpprog: PExpr, substfma: Expr, cmpfma: Expr, restsubstfma: Expr, restcmpfma: Expr,
                          xvars: List[Xov], acilist: ACIList): (Substlist, Expr, Expr, List[Xov]) = {
    if (typ != cmpprog.typ) fail
    val pairs = progmatch(vars, cmpprog)
    (Substlist(pairs.map(_._1), pairs.map(_._2)), restsubstfma, restcmpfma, xvars)
  }
}
