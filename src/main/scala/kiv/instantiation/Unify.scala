package kiv.instantiation

import kiv.expr._
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * Unification of return types and first-order unification of expressions.
 */
object Unify {

  /**
   * Unifies the optional return types of two parts of a program: a missing type gives the other;
   * two types must agree, where a type variable takes the other type. Otherwise the program p has
   * inconsistent return types and a Typeerror is thrown.
   */
  def unifyopttype(opt1: Option[Type], opt2: Option[Type], p: PExpr): Option[Type] = (opt1, opt2) match {
    case (None, _) => opt2
    case (_, None) => opt1
    case (Some(t1), Some(t2)) =>
      if (t1 == t2 || t2.tyovp) opt1
      else if (t1.tyovp) opt2
      else throw Typeerror(List(lformat("Inconsistent return types ~A and ~A in ~A", t1, t2, p)))
  }

  /** Unifies the optional return types of all parts, from left to right. */
  def unifyopttypes(opts: List[Option[Type]], p: PExpr): Option[Type] =
    opts.foldLeft(None: Option[Type])((res, opt) => unifyopttype(res, opt, p))

  /**
   * Most general unifier of e1 and e2 in which only the variables of domvars are bound; fails if
   * there is none. Applications are unified argument by argument; all other expressions (binders,
   * programs, ...) only unify when they are equal after applying the unifier found so far. The
   * result is idempotent: no bound variable occurs in a bound term.
   */
  def unify(e1: Expr, e2: Expr, domvars: List[Xov]): List[(Xov, Expr)] = unify_h(e1, e2, domvars, Nil)

  private def applysubst(e: Expr, subst: List[(Xov, Expr)]): Expr =
    if (subst.isEmpty) e else e.subst(subst.map(_._1), subst.map(_._2), false, false)

  private def bind(x: Xov, t: Expr, subst: List[(Xov, Expr)]): List[(Xov, Expr)] = {
    val t1 = applysubst(t, subst)
    if (x.typ != t1.typ) fail
    else if (t1 == x) subst
    else if (t1.free.contains(x)) fail // occurs check
    else subst.map { case (v, u) => (v, u.subst(List(x), List(t1), false, false)) } :+ ((x, t1))
  }

  private def unify_h(e1: Expr, e2: Expr, domvars: List[Xov], subst: List[(Xov, Expr)]): List[(Xov, Expr)] = {
    val a = applysubst(e1, subst)
    val b = applysubst(e2, subst)
    if (a == b) subst
    else (a, b) match {
      case (x: Xov, _) if domvars.contains(x) => bind(x, b, subst)
      case (_, y: Xov) if domvars.contains(y) => bind(y, a, subst)
      case (Ap(f1, l1), Ap(f2, l2)) if l1.length == l2.length =>
        (f1 :: l1).zip(f2 :: l2).foldLeft(subst)((s, pair) => unify_h(pair._1, pair._2, domvars, s))
      case _ => fail
    }
  }
}
