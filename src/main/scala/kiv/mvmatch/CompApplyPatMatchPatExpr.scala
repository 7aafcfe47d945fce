/*
 * Compiles expression patterns into functions from a match to an expression, with the same results
 * as the interpreted apply_patmatch. Each case calls comp_apply_patmatch on its sub-patterns once,
 * when the closure is built. The returned closure then only applies those stored functions to the
 * match and calls the constructor, so one compiled pattern serves many matches without walking the
 * pattern again. The private helpers unary, binary, binder and wp package this compile-then-close
 * step for constructors with one, two or three parts.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

import ApplyPatMatchPatExpr._

/**
 * Compiled instantiation of expression patterns: the sub-patterns are compiled once, the returned
 * function builds the expression from the bindings of a match.
 */
trait CompApplyPatMatchPatExpr extends PatPExpr { self: PatExpr =>

  override def comp_apply_patmatch: MVMatch => Expr = this match {
    // A concrete expression compiles to a constant function that ignores the match.
    case e: Expr => (_: MVMatch) => e
    case mv: Exprmv => (subst: MVMatch) => getMatchingExpr(subst, mv)
    case mv: Termmv => (subst: MVMatch) => getMatchingTerm(subst, mv)
    case mv: Xmv => (subst: MVMatch) => getMatchingXov(subst, mv)
    // The pattern pfct itself stays in the closure, so mkap_patmatch can still tell a written
    // lambda pattern from a bound lambda when the closure runs.
    case PatAp(pfct, ptermlist) =>
      val ffct = pfct.comp_apply_patmatch
      val fargs = CompApplyPatmatch.comp_apply_patmatch_exprlist(ptermlist)
      (subst: MVMatch) => mkap_patmatch(pfct, ffct(subst), fargs(subst))
    case PatAll(pvl, pfma) => binder(pvl, pfma, ExprConstrs.mkall)
    case PatEx(pvl, pfma) => binder(pvl, pfma, ExprConstrs.mkex)
    case PatLambda(pvl, pbody) => binder(pvl, pbody, ExprConstrs.mklambda)
    case PatPrime(pvari) =>
      val f = pvari.comp_apply_patmatch_var
      (subst: MVMatch) => ExprConstrs.mkprime(f(subst))
    case PatDprime(pvari) =>
      val f = pvari.comp_apply_patmatch_var
      (subst: MVMatch) => ExprConstrs.mkdprime(f(subst))
    case PatAlw(pfma) => unary(pfma, ExprConstrs.mkalw)
    case PatEv(pfma) => unary(pfma, ExprConstrs.mkev)
    case PatSnx(pfma) => unary(pfma, ExprConstrs.mksnx)
    case PatWnx(pfma) => unary(pfma, ExprConstrs.mkwnx)
    case PatPall(pfma) => unary(pfma, ExprConstrs.mkpall)
    case PatPex(pfma) => unary(pfma, ExprConstrs.mkpex)
    case PatStar(pfma) => unary(pfma, ExprConstrs.mkstar)
    case PatUntil(p1, p2) => binary(p1, p2, ExprConstrs.mkuntil)
    case PatUnless(p1, p2) => binary(p1, p2, ExprConstrs.mkunless)
    case PatSustains(p1, p2) => binary(p1, p2, ExprConstrs.mksustains)
    case PatTlprefix(p1, p2) => binary(p1, p2, ExprConstrs.mktlprefix)
    case PatBoxe(pprog, pfma, pesl) => wp(pprog, pfma, pesl, ExprConstrs.mkbox)
    case PatDiae(pprog, pfma, pesl) => wp(pprog, pfma, pesl, ExprConstrs.mkdia)
    case PatSdiae(pprog, pfma, pesl) => wp(pprog, pfma, pesl, ExprConstrs.mksdia)
    case PatRgbox0(pvl, prely, pguar, pinv, pprog, pfma, pesl) =>
      // The sub-functions are compiled up front in two tuples; the closure then evaluates them in
      // the order of the constructor's arguments.
      val (fvl, frely, fguar, finv) = (pvl.comp_apply_patmatch, prely.comp_apply_patmatch, pguar.comp_apply_patmatch, pinv.comp_apply_patmatch)
      val (fprog, ffma, fesl) = (pprog.comp_apply_patmatch, pfma.comp_apply_patmatch, pesl.comp_apply_patmatch)
      (subst: MVMatch) =>
        ExprConstrs.mkrgbox(fvl(subst), frely(subst), fguar(subst), finv(subst), fprog(subst), ffma(subst), fesl(subst))
    case PatRgdia0(pvl, prely, pguar, pinv, prun, pprog, pfma, pesl) =>
      val (fvl, frely, fguar, finv) = (pvl.comp_apply_patmatch, prely.comp_apply_patmatch, pguar.comp_apply_patmatch, pinv.comp_apply_patmatch)
      val (frun, fprog, ffma, fesl) = (prun.comp_apply_patmatch, pprog.comp_apply_patmatch, pfma.comp_apply_patmatch, pesl.comp_apply_patmatch)
      (subst: MVMatch) =>
        ExprConstrs.mkrgdia(fvl(subst), frely(subst), fguar(subst), finv(subst), frun(subst), fprog(subst), ffma(subst), fesl(subst))
    case PatVarprogexpr(pvl, pprog) =>
      val fvl = pvl.comp_apply_patmatch
      val fprog = pprog.comp_apply_patmatch
      (subst: MVMatch) => ExprConstrs.mkvarprogexpr(fvl(subst), fprog(subst))
    // Numexpr is passed as a one-argument constructor, so number expressions reuse the unary
    // helper.
    case PatNumexpr(pnumexpr) => unary(pnumexpr, Numexpr(_))
    // The optional operation is compiled now if present; at application time None gives
    // LastExc(None).
    case PatLastExc(poptop) =>
      val fopt = poptop.map(_.comp_apply_patmatch)
      (subst: MVMatch) => mklastexc_patmatch(fopt.map(f => f(subst)))
  }

  /**
   * Compiled instantiation in a variable position; fails unless the result is a variable.
   */
  def comp_apply_patmatch_var: MVMatch => Xov = {
    // This is compiled once. The Xov check happens on each application, so a non-variable binding
    // fails only when the closure runs.
    val f = comp_apply_patmatch
    (subst: MVMatch) => f(subst) match {
      case x: Xov => x
      case _ => fail
    }
  }

  /**
   * Helper for one-argument constructors: it compiles p now and applies constr to its result
   * later.
   */
  private def unary(p: PatExpr, constr: Expr => Expr): MVMatch => Expr = {
    val f = p.comp_apply_patmatch
    (subst: MVMatch) => constr(f(subst))
  }

  private def binary(p1: PatExpr, p2: PatExpr, constr: (Expr, Expr) => Expr): MVMatch => Expr = {
    val f1 = p1.comp_apply_patmatch
    val f2 = p2.comp_apply_patmatch
    (subst: MVMatch) => constr(f1(subst), f2(subst))
  }

  /**
   * Variable lists compile through the PatVl compiler, so list metavariables splice bound
   * variables into the binder.
   */
  private def binder(pvl: PatVl, pbody: PatExpr, constr: (List[Xov], Expr) => Expr): MVMatch => Expr = {
    val fvl = pvl.comp_apply_patmatch
    val fbody = pbody.comp_apply_patmatch
    (subst: MVMatch) => constr(fvl(subst), fbody(subst))
  }

  /**
   * pprog is a PatPExpr, so the program part compiles through the general program-or-expression
   * interface.
   */
  private def wp(pprog: PatPExpr, pfma: PatExpr, pesl: PatEsl,
                 constr: (PExpr, Expr, List[ExceptionSpecification]) => Expr): MVMatch => Expr = {
    val fprog = pprog.comp_apply_patmatch
    val ffma = pfma.comp_apply_patmatch
    val fesl = pesl.comp_apply_patmatch
    (subst: MVMatch) => constr(fprog(subst), ffma(subst), fesl(subst))
  }
}
