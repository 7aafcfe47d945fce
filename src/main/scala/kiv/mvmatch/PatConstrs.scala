/*
 * Builds pattern expressions for equations, quantifiers, temporal operators and program
 * modalities. Whenever every part is already a plain expression, it returns the plain expression
 * built by ExprConstrs, so a pattern with no pattern-only parts becomes the expression itself.
 * PatEq and PatPEq choose between equivalence and equality from the left side's type. PatConstrs
 * sends one- and two-argument operators through shared helpers. These try the plain constructor
 * first; otherwise they check that formula parts are bool, or have a type satisfying tyovp, before
 * building the pattern node.
 */
package kiv.mvmatch

import kiv.signature._

object PatEq {
  def apply(fm1: PatExpr, fm2: PatExpr): PatExpr =
    // The test is reference identity with bool_type and looks only at fm1. For example, PatEq(p,
    // q) with p of type bool applies equiv_op to p and q; any other type of p gives eq_op for that
    // type.
    PatAp(if (fm1.typ eq GlobalSig.bool_type) GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), List(fm1, fm2))

  def unapply(e: PatExpr): Option[(PatExpr, PatExpr)] =
    // This is the extractor for `case PatEq(a, b)`. It relies on pateqp rather than on the
    // operator, and returns the two sides that patterm1 and patterm2 report.
    if (e.pateqp) Some((e.patterm1, e.patterm2)) else None

}

object PatPEq {
  def apply(fm1: PatPExpr, fm2: PatPExpr): PatPExpr =
    // When both sides are expression patterns, the work goes to PatEq so equations over
    // expressions get that representation. Otherwise a PatPAp is built with the same operator
    // choice.
    if (fm1.patexprp && fm2.patexprp)
      PatEq(fm1.asInstanceOf[PatExpr], fm2.asInstanceOf[PatExpr])
    else
      PatPAp(if (fm1.typ eq GlobalSig.bool_type) GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), List(fm1, fm2))
}

/**
 * Constructors for expression patterns, used by the parser for patterns. When every part is a
 * plain expression the expression itself is built (an expression is a pattern matching only
 * itself); otherwise the pattern class is built. Formula parts must have type bool.
 */
object PatConstrs {
  import kiv.expr._
  import kiv.printer.Prettyprint.lformat
  import kiv.util.Typeerror

  /**
   * Returns normally only for bool_type or a type for which tyovp holds. Otherwise it throws a
   * Typeerror whose two messages give the offending type and pattern, and the caller name passed
   * as where.
   */
  private def check_bool(fma: PatExpr, where: String): Unit =
    if (fma.typ != GlobalSig.bool_type && !fma.typ.tyovp)
      throw Typeerror(lformat("Type ~A of pattern ~A is not bool.", fma.typ, fma) :: ("type error in " + where) :: Nil)

  /**
   * Succeeds only for a PatVl1 whose elements are all Xov, so an empty PatVl1 gives Some(Nil). Any
   * other list shape gives None, which makes the callers build the pattern node.
   */
  private def plainvl(vl: PatVl): Option[List[Xov]] = vl match {
    case PatVl1(pvl) if pvl.forall(_.isInstanceOf[Xov]) => Some(pvl.map(_.asInstanceOf[Xov]))
    case _ => None
  }

  private def plainesl(esl: PatEsl): Option[List[ExceptionSpecification]] = esl match {
    // The guard checks every specification before the map runs. So once the guard has passed, the
    // throwing default case in the map cannot be reached.
    case PatEsl1(specs) if specs.forall {
      case PatOpExceptionSpecification(PatOp1(_), e: Expr) => true
      case PatDefaultExceptionSpecification(e: Expr) => true
      case _ => false
    } => Some(specs.map {
      case PatOpExceptionSpecification(PatOp1(op), e: Expr) => OpExceptionSpecification(op, e)
      case PatDefaultExceptionSpecification(e: Expr) => DefaultExceptionSpecification(e)
      case _ => throw Typeerror(List("plainesl: no plain exception specification"))
    })
    case _ => None
  }

  /**
   * A plain Expr goes to the expression constructor with no type check. Any other pattern is
   * checked for bool and then wrapped by the pattern constructor.
   */
  private def unary(phi: PatExpr, where: String, constr: Expr => Expr, patconstr: PatExpr => PatExpr): PatExpr = phi match {
    case e: Expr => constr(e)
    case _ => check_bool(phi, where); patconstr(phi)
  }

  private def binary(phi1: PatExpr, phi2: PatExpr, where: String, constr: (Expr, Expr) => Expr,
                     patconstr: (PatExpr, PatExpr) => PatExpr): PatExpr = (phi1, phi2) match {
    // Both parts must be plain for the plain constructor. If only one is, both are still checked
    // for bool and the pattern node is built.
    case (e1: Expr, e2: Expr) => constr(e1, e2)
    case _ => check_bool(phi1, where); check_bool(phi2, where); patconstr(phi1, phi2)
  }

  /**
   * For example, a plain list [x] with a plain body gives ExprConstrs.mkall. A list with a non-Xov
   * element gives PatAll, even if the body is plain.
   */
  def mkpatall(vl: PatVl, phi: PatExpr): PatExpr = (plainvl(vl), phi) match {
    case (Some(xl), e: Expr) => ExprConstrs.mkall(xl, e)
    case _ => check_bool(phi, "mkpatall"); PatAll(vl, phi)
  }
  def mkpatex(vl: PatVl, phi: PatExpr): PatExpr = (plainvl(vl), phi) match {
    case (Some(xl), e: Expr) => ExprConstrs.mkex(xl, e)
    case _ => check_bool(phi, "mkpatex"); PatEx(vl, phi)
  }
  /**
   * Unlike the quantifiers, the lambda body is not checked for bool, so it may have any type.
   */
  def mkpatlambda(vl: PatVl, body: PatExpr): PatExpr = (plainvl(vl), body) match {
    case (Some(xl), e: Expr) => ExprConstrs.mklambda(xl, e)
    case _ => PatLambda(vl, body)
  }
  /**
   * Only a bare Xov becomes a plain primed variable; any other argument becomes PatPrime.
   */
  def mkpatprime(x: PatExpr): PatExpr = x match {
    case xov: Xov => ExprConstrs.mkprime(xov)
    case _ => PatPrime(x)
  }
  def mkpatdprime(x: PatExpr): PatExpr = x match {
    case xov: Xov => ExprConstrs.mkdprime(xov)
    case _ => PatDprime(x)
  }
  def mkpatalw(phi: PatExpr): PatExpr = unary(phi, "mkpatalw", ExprConstrs.mkalw, PatAlw)
  def mkpatev(phi: PatExpr): PatExpr = unary(phi, "mkpatev", ExprConstrs.mkev, PatEv)
  def mkpatsnx(phi: PatExpr): PatExpr = unary(phi, "mkpatsnx", ExprConstrs.mksnx, PatSnx)
  def mkpatwnx(phi: PatExpr): PatExpr = unary(phi, "mkpatwnx", ExprConstrs.mkwnx, PatWnx)
  def mkpatpall(phi: PatExpr): PatExpr = unary(phi, "mkpatpall", ExprConstrs.mkpall, PatPall)
  def mkpatpex(phi: PatExpr): PatExpr = unary(phi, "mkpatpex", ExprConstrs.mkpex, PatPex)
  def mkpatstar(phi: PatExpr): PatExpr = unary(phi, "mkpatstar", ExprConstrs.mkstar, PatStar)
  def mkpatuntil(phi1: PatExpr, phi2: PatExpr): PatExpr = binary(phi1, phi2, "mkpatuntil", ExprConstrs.mkuntil, PatUntil)
  def mkpatunless(phi1: PatExpr, phi2: PatExpr): PatExpr = binary(phi1, phi2, "mkpatunless", ExprConstrs.mkunless, PatUnless)
  def mkpatsustains(phi1: PatExpr, phi2: PatExpr): PatExpr = binary(phi1, phi2, "mkpatsustains", ExprConstrs.mksustains, PatSustains)
  def mkpattlprefix(phi1: PatExpr, phi2: PatExpr): PatExpr = binary(phi1, phi2, "mkpattlprefix", ExprConstrs.mktlprefix, PatTlprefix)

  /**
   * Three conditions must all hold for the plain box: the program is a PExpr, the formula is an
   * Expr, and every exception specification is plain. If any one fails, phi is checked and PatBoxe
   * is built.
   */
  def mkpatbox(prog: PatPExpr, phi: PatExpr, esl: PatEsl): PatExpr = (prog, phi, plainesl(esl)) match {
    case (p: PExpr, e: Expr, Some(exc)) => ExprConstrs.mkbox(p, e, exc)
    case _ => check_bool(phi, "mkpatbox"); PatBoxe(prog, phi, esl)
  }
  def mkpatdia(prog: PatPExpr, phi: PatExpr, esl: PatEsl): PatExpr = (prog, phi, plainesl(esl)) match {
    case (p: PExpr, e: Expr, Some(exc)) => ExprConstrs.mkdia(p, e, exc)
    case _ => check_bool(phi, "mkpatdia"); PatDiae(prog, phi, esl)
  }
  def mkpatsdia(prog: PatPExpr, phi: PatExpr, esl: PatEsl): PatExpr = (prog, phi, plainesl(esl)) match {
    case (p: PExpr, e: Expr, Some(exc)) => ExprConstrs.mksdia(p, e, exc)
    case _ => check_bool(phi, "mkpatsdia"); PatSdiae(prog, phi, esl)
  }
  /**
   * The formulas are packed into one list so a single match tests all of them for Expr. In the
   * fallback, rely, guar, inv and phi are checked in that order, so the first non-bool part raises
   * the error.
   */
  def mkpatrgbox(vl: PatVl, rely: PatExpr, guar: PatExpr, inv: PatExpr, prog: PatPExpr, phi: PatExpr, esl: PatEsl): PatExpr =
    (plainvl(vl), List(rely, guar, inv, phi), prog, plainesl(esl)) match {
      case (Some(xl), List(r: Expr, g: Expr, i: Expr, f: Expr), p: PExpr, Some(exc)) => ExprConstrs.mkrgbox(xl, r, g, i, p, f, exc)
      case _ => List(rely, guar, inv, phi).foreach(check_bool(_, "mkpatrgbox")); PatRgbox0(vl, rely, guar, inv, prog, phi, esl)
    }
  /**
   * Works like mkpatrgbox, with the extra run formula taking part in both the plain match and the
   * bool checks.
   */
  def mkpatrgdia(vl: PatVl, rely: PatExpr, guar: PatExpr, inv: PatExpr, run: PatExpr, prog: PatPExpr, phi: PatExpr, esl: PatEsl): PatExpr =
    (plainvl(vl), List(rely, guar, inv, run, phi), prog, plainesl(esl)) match {
      case (Some(xl), List(r: Expr, g: Expr, i: Expr, rn: Expr, f: Expr), p: PExpr, Some(exc)) => ExprConstrs.mkrgdia(xl, r, g, i, rn, p, f, exc)
      case _ => List(rely, guar, inv, run, phi).foreach(check_bool(_, "mkpatrgdia")); PatRgdia0(vl, rely, guar, inv, run, prog, phi, esl)
    }
}
