package kiv.expr

import kiv.instantiation.Instlist
import kiv.rewrite.{ACIList, Simpllist}
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.fail
import kiv.expr.Acmatch.{Mstate, first_match, match_expr}

/**
 * Matching of patterns against this expression modulo the associativity and commutativity laws of
 * an ACIList (see Acmatch). The variables of the pattern are bound to parts of this expression;
 * bound variables of the pattern are renamed to those of this expression.
 */
trait AcmatchExpr {
  self: Expr =>

  /* the bindings as two lists, in the order of the free variables of the pattern */
  private def subst_lists(pat: Expr, subst: Map[Xov, Expr]): (List[Xov], List[Expr]) = {
    val patvars = pat.free.filter(subst.contains(_))
    val vars = patvars ::: subst.keys.toList.filterNot(patvars.contains(_))
    (vars, vars.map(subst(_)))
  }

  /**
   * The instance (extending the type substitution tysubst) that makes pat equal to this expression
   * modulo AC, and the AC rules used (also recorded in Acmatch); fails if there is none.
   */
  def acmatch_expr(pat: Expr)(acilist: ACIList)(tysubst: Map[TyOv, Type]): (Instlist, List[Csimprule]) = {
    val res = first_match(pat, self, Mstate(Map.empty, tysubst, Nil), acilist)
    (Instlist(res.subst, res.tysubst), res.rules)
  }

  /** acmatch_expr without an initial type substitution. */
  def acmatch_expr(pat: Expr, acilist: ACIList): (Instlist, List[Csimprule]) =
    acmatch_expr(pat)(acilist)(Map.empty)

  /** acmatch_expr with the instance as lists of variables and terms. */
  def acmatch_expr_old(pat: Expr, acilist: ACIList): ((List[Xov], List[Expr]), List[Csimprule]) = {
    val (instl, rules) = acmatch_expr(pat, acilist)
    (subst_lists(pat, instl.subst), rules)
  }

  /**
   * Like acmatch_expr_old for program formulas: pattern and expression may contain programs. With
   * flexrestrp a flexible variable may only be bound to an unprimed predicate logic expression.
   */
  def acmatch_progfma_old(pat: Expr, acilist: ACIList, flexrestrp: Boolean): ((List[Xov], List[Expr]), List[Csimprule]) = {
    val sols = match_expr(pat, self, Mstate(Map.empty, Map.empty, Nil), acilist)
    val okp = (st: Mstate) => !flexrestrp || st.subst.forall { case (x, t) => !x.flexiblep || t.unprimedplfmap }
    sols.find(okp) match {
      case Some(res) =>
        res.rules.foreach(Acmatch.adjoinusedrule)
        (subst_lists(pat, res.subst), res.rules)
      case None => fail
    }
  }

  /* no flexible (program) variable of the pattern is bound to another expression */
  private def closingp(subst: Map[Xov, Expr]): Boolean =
    subst.forall { case (x, t) => !x.flexiblep || t == x }

  /**
   * The matches of this expression as the pattern against obj modulo AC (all of them, each once),
   * each with a flag that no flexible (program) variable of the pattern had to be instantiated.
   */
  def weak_acimatch_expr(obj: Expr)(acilist: ACIList): List[(Instlist, Boolean)] = {
    val sols = match_expr(self, obj, Mstate(Map.empty, Map.empty, Nil), acilist)
      .distinctBy(st => (st.subst, st.tysubst)).toList
    sols.foreach(_.rules.foreach(Acmatch.adjoinusedrule))
    sols.map(st => (Instlist(st.subst, st.tysubst), closingp(st.subst)))
  }

  /**
   * The first match of the pattern pat against this expression modulo AC, as lists of variables
   * and terms, with the flag of weak_acimatch_expr; fails if there is none.
   */
  def weak_acmatch_expr_old(pat: Expr, acilist: ACIList): ((List[Xov], List[Expr]), Boolean) = {
    val res = first_match(pat, self, Mstate(Map.empty, Map.empty, Nil), acilist)
    (subst_lists(pat, res.subst), closingp(res.subst))
  }

  /** The bindings extending binding that make pat equal to this expression (no AC laws), if any. */
  def opt_acmatch_expr(pat: Expr, binding: Map[Xov, Expr]): Option[Map[Xov, Expr]] =
    match_expr(pat, self, Mstate(binding, Map.empty, Nil), Simpllist.null_acilist()).headOption.map(_.subst)

  /**
   * Like opt_acmatch_expr, starting with the variables of alreadyMatched bound; the bindings as a
   * list.
   */
  def opt_acmatch_expr_old(pat: Expr, alreadyMatched: Map[Xov, Xov]): Option[List[(Xov, Expr)]] =
    opt_acmatch_expr(pat, alreadyMatched).map(_.toList)
}
