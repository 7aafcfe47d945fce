/*
 * Turns expression patterns back into expressions using the bindings of a match, recursing through
 * every sub-pattern and rebuilding with the matching ExprConstrs constructor. The helper object
 * handles the cases that need more than a plain constructor: application, where a bound lambda is
 * beta-reduced, and the last-exception expression. apply_patmatch_var wraps the general method for
 * positions that must hold a variable.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.printer.Prettyprint
import kiv.util.Basicfuns._
import kiv.util.Typeerror

object ApplyPatMatchPatExpr {
  /**
   * Applies an instantiated function to instantiated arguments. A lambda that was not written as
   * lambda pattern (it came from a metavariable) is beta-reduced; the argument count must equal the
   * lambda's variable count.
   */
  def mkap_patmatch(pfct: PatExpr, cfct: Expr, cargs: List[Expr]): Expr = cfct match {
    // Example: the pattern ?f(x) with ?f bound to the lambda over y with body y + 1 yields x + 1,
    // because ?f is not a lambda pattern. A lambda written literally in the pattern stays an
    // application.
    case l: Lambda if !pfct.patlambdap =>
      // Substitution pairs variables with arguments by position, so a count mismatch raises
      // Typeerror instead of the plain match failure used elsewhere.
      if (cargs.length != l.vl.length)
        throw Typeerror(Prettyprint.xformat("Illegal application of ~A on ~A", l, cargs))
      else l.lambdaexpr.subst(l.vl, cargs, false, false)
    case _ => ExprConstrs.mkap(cfct, cargs)
  }

  def mklastexc_patmatch(optop: Option[Op]): Expr = LastExc(optop)
}

/**
 * Instantiation of expression patterns with the bindings of a match. An unbound metavariable
 * makes the instantiation fail.
 */
trait ApplyPatMatchPatExpr extends PatPExpr { self: PatExpr =>
  import ApplyPatMatchPatExpr._

  override def apply_patmatch(mt: MVMatch): Expr = this match {
    // A concrete expression inside a pattern holds no metavariables and is returned as it is,
    // without traversal.
    case e: Expr => e
    // Expression, term and variable metavariables each read their binding through a separate
    // lookup.
    case mv: Exprmv => getMatchingExpr(mt, mv)
    case mv: Termmv => getMatchingTerm(mt, mv)
    case mv: Xmv => getMatchingXov(mt, mv)
    case PatAp(pfct, ptermlist) =>
      mkap_patmatch(pfct, pfct.apply_patmatch(mt), ptermlist.map(_.apply_patmatch(mt)))
    // Binder lists go through the variable-list pattern, so a list metavariable can splice in
    // several bound variables.
    case PatAll(pvl, pfma) => ExprConstrs.mkall(pvl.apply_patmatch(mt), pfma.apply_patmatch(mt))
    case PatEx(pvl, pfma) => ExprConstrs.mkex(pvl.apply_patmatch(mt), pfma.apply_patmatch(mt))
    case PatLambda(pvl, pbody) => ExprConstrs.mklambda(pvl.apply_patmatch(mt), pbody.apply_patmatch(mt))
    // Primed forms need a variable, so the inner pattern goes through apply_patmatch_var, and a
    // non-variable binding fails.
    case PatPrime(pvari) => ExprConstrs.mkprime(pvari.apply_patmatch_var(mt))
    case PatDprime(pvari) => ExprConstrs.mkdprime(pvari.apply_patmatch_var(mt))
    case PatAlw(pfma) => ExprConstrs.mkalw(pfma.apply_patmatch(mt))
    case PatEv(pfma) => ExprConstrs.mkev(pfma.apply_patmatch(mt))
    case PatSnx(pfma) => ExprConstrs.mksnx(pfma.apply_patmatch(mt))
    case PatWnx(pfma) => ExprConstrs.mkwnx(pfma.apply_patmatch(mt))
    case PatPall(pfma) => ExprConstrs.mkpall(pfma.apply_patmatch(mt))
    case PatPex(pfma) => ExprConstrs.mkpex(pfma.apply_patmatch(mt))
    case PatStar(pfma) => ExprConstrs.mkstar(pfma.apply_patmatch(mt))
    case PatUntil(p1, p2) => ExprConstrs.mkuntil(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatUnless(p1, p2) => ExprConstrs.mkunless(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatSustains(p1, p2) => ExprConstrs.mksustains(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatTlprefix(p1, p2) => ExprConstrs.mktlprefix(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatBoxe(pprog, pfma, pesl) =>
      ExprConstrs.mkbox(pprog.apply_patmatch(mt), pfma.apply_patmatch(mt), pesl.apply_patmatch(mt))
    case PatDiae(pprog, pfma, pesl) =>
      ExprConstrs.mkdia(pprog.apply_patmatch(mt), pfma.apply_patmatch(mt), pesl.apply_patmatch(mt))
    case PatSdiae(pprog, pfma, pesl) =>
      ExprConstrs.mksdia(pprog.apply_patmatch(mt), pfma.apply_patmatch(mt), pesl.apply_patmatch(mt))
    case PatRgbox0(pvl, prely, pguar, pinv, pprog, pfma, pesl) =>
      ExprConstrs.mkrgbox(pvl.apply_patmatch(mt), prely.apply_patmatch(mt), pguar.apply_patmatch(mt),
        pinv.apply_patmatch(mt), pprog.apply_patmatch(mt), pfma.apply_patmatch(mt), pesl.apply_patmatch(mt))
    case PatRgdia0(pvl, prely, pguar, pinv, prun, pprog, pfma, pesl) =>
      ExprConstrs.mkrgdia(pvl.apply_patmatch(mt), prely.apply_patmatch(mt), pguar.apply_patmatch(mt),
        pinv.apply_patmatch(mt), prun.apply_patmatch(mt), pprog.apply_patmatch(mt), pfma.apply_patmatch(mt),
        pesl.apply_patmatch(mt))
    case PatVarprogexpr(pvl, pprog) => ExprConstrs.mkvarprogexpr(pvl.apply_patmatch(mt), pprog.apply_patmatch(mt))
    case PatNumexpr(pnumexpr) => Numexpr(pnumexpr.apply_patmatch(mt))
    // The optional operation is instantiated only when present; None stays None.
    case PatLastExc(poptop) => mklastexc_patmatch(poptop.map(_.apply_patmatch(mt)))
  }

  /**
   * Instantiates a pattern in a variable position; fails unless the result is a variable.
   */
  def apply_patmatch_var(mt: MVMatch): Xov = apply_patmatch(mt) match {
    // Only the class of the result is checked. For example, a variable pattern bound to the term x
    // + 1 fails here.
    case x: Xov => x
    case _ => fail
  }
}
