/*
 * Compiles an expression pattern into a function that extends a match with the bindings that make
 * the pattern equal a given expression, or calls fail. Each case tests the expression's kind with
 * a predicate, then threads the match through the compiled parts in a fixed order, so the match
 * one part returns is the input of the next. Metavariables check type fit, and flexibility where
 * relevant, before adding their binding.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

import CompPatMatching._
import PatMatchingPatExpr.type_fits

/**
 * Compiled matching of expression patterns: the sub-patterns are compiled once, the returned
 * function tests the kind of the object and threads the match through the compiled parts from left
 * to right.
 */
trait CompPatMatchingPatExpr extends PatPExpr { self: PatExpr =>

  /**
   * Any PExpr that is not an Expr, such as a program, fails without running the compiled
   * expression matcher.
   */
  override def comp_patmatch: (PExpr, MVMatch) => MVMatch = {
    val f = comp_patmatch_expr
    (cobj: PExpr, matcher: MVMatch) => cobj match {
      case e: Expr => f(e, matcher)
      case _ => fail
    }
  }

  /**
   * Reuses the expression matcher directly; the assignment type-checks because function parameters
   * are contravariant and Xov is a subtype of Expr.
   */
  def comp_patmatch_var: (Xov, MVMatch) => MVMatch = comp_patmatch_expr

  private def unary(test: Expr => Boolean, sel: Expr => Expr, p: PatExpr): (Expr, MVMatch) => MVMatch = {
    val f = p.comp_patmatch_expr
    (cobj: Expr, matcher: MVMatch) => if (test(cobj)) f(sel(cobj), matcher) else fail
  }

  /**
   * The first operand is matched against fma1 with the incoming match, and the match this returns
   * is the one used for fma2.
   */
  private def binary(test: Expr => Boolean, p1: PatExpr, p2: PatExpr): (Expr, MVMatch) => MVMatch = {
    val f1 = p1.comp_patmatch_expr
    val f2 = p2.comp_patmatch_expr
    (cobj: Expr, matcher: MVMatch) => if (test(cobj)) f2(cobj.fma2, f1(cobj.fma1, matcher)) else fail
  }

  /**
   * The variable list is matched first, and its result is the starting match for the body that sel
   * picks out of the object.
   */
  private def binder(test: Expr => Boolean, pvl: PatVl, pbody: PatExpr, sel: Expr => Expr): (Expr, MVMatch) => MVMatch = {
    val fvl = pvl.comp_patmatch
    val fbody = pbody.comp_patmatch_expr
    (cobj: Expr, matcher: MVMatch) => if (test(cobj)) fbody(sel(cobj), fvl(cobj.vl, matcher)) else fail
  }

  private def wp(test: Expr => Boolean, pprog: PatPExpr, pfma: PatExpr, pesl: PatEsl): (Expr, MVMatch) => MVMatch = {
    val fprog = pprog.comp_patmatch
    val ffma = pfma.comp_patmatch_expr
    val fesl = pesl.comp_patmatch
    (cobj: Expr, matcher: MVMatch) =>
      if (test(cobj)) fesl(cobj.exceptions, ffma(cobj.fma, fprog(cobj.prog, matcher))) else fail
  }

  def comp_patmatch_expr: (Expr, MVMatch) => MVMatch = this match {
    case e: Expr => (cobj: Expr, matcher: MVMatch) => if (e == cobj) matcher else fail
    case mv: Exprmv =>
      (cobj: Expr, matcher: MVMatch) =>
        if (type_fits(mv.typ, cobj.typ)) add_exprmatch_to_patmatch(matcher, mv, cobj) else fail
    case mv: Termmv =>
      (cobj: Expr, matcher: MVMatch) =>
        // A non-flexible term metavariable rejects any term that has a flexible free variable; a
        // flexible one accepts every term whose type fits.
        if (type_fits(mv.typ, cobj.typ) && (mv.flexiblep || cobj.free.forall(!_.flexiblep)))
          add_termmatch_to_patmatch(matcher, mv, cobj)
        else fail
    case mv: Xmv =>
      (cobj: Expr, matcher: MVMatch) =>
        // The object must itself be a variable, and its flexibility must equal the metavariable's,
        // so a flexible Xmv never binds a non-flexible variable.
        if (cobj.xovp && type_fits(mv.typ, cobj.typ) && mv.flexiblep == cobj.flexiblep)
          add_xovmatch_to_patmatch(matcher, mv, cobj.asInstanceOf[Xov])
        else fail
    case PatAp(pfct, ptermlist) =>
      val ffct = pfct.comp_patmatch_expr
      val fargs = ptermlist.map(_.comp_patmatch_expr)
      // The argument count is fixed at compile time, so an application with another count fails
      // before its function part is matched.
      val len = ptermlist.length
      (cobj: Expr, matcher: MVMatch) =>
        // The function part is matched first; the arguments then go through reduce_matchfs_list,
        // starting from the match the function part produced.
        if (cobj.app && cobj.termlist.length == len) reduce_matchfs_list(fargs, cobj.termlist, ffct(cobj.fct, matcher))
        else fail
    case PatAll(pvl, pfma) => binder(_.allp, pvl, pfma, _.fma)
    case PatEx(pvl, pfma) => binder(_.exp, pvl, pfma, _.fma)
    case PatLambda(pvl, pbody) => binder(_.lambdap, pvl, pbody, _.lambdaexpr)
    case PatPrime(pvari) => unary(_.primep, _.vari, pvari)
    case PatDprime(pvari) => unary(_.dprimep, _.vari, pvari)
    case PatAlw(pfma) => unary(_.alwp, _.fma, pfma)
    case PatEv(pfma) => unary(_.evp, _.fma, pfma)
    case PatSnx(pfma) => unary(_.snxp, _.fma, pfma)
    case PatWnx(pfma) => unary(_.wnxp, _.fma, pfma)
    case PatPall(pfma) => unary(_.pallp, _.fma, pfma)
    case PatPex(pfma) => unary(_.pexp, _.fma, pfma)
    case PatStar(pfma) => unary(_.starp, _.fma, pfma)
    case PatUntil(p1, p2) => binary(_.untilp, p1, p2)
    case PatUnless(p1, p2) => binary(_.unlessp, p1, p2)
    case PatSustains(p1, p2) => binary(_.sustainsp, p1, p2)
    case PatTlprefix(p1, p2) => binary(_.tlprefixp, p1, p2)
    case PatBoxe(pprog, pfma, pesl) => wp(_.boxp, pprog, pfma, pesl)
    case PatDiae(pprog, pfma, pesl) => wp(_.diap, pprog, pfma, pesl)
    case PatSdiae(pprog, pfma, pesl) => wp(_.sdiap, pprog, pfma, pesl)
    case PatRgbox0(pvl, prely, pguar, pinv, pprog, pfma, pesl) =>
      val fvl = pvl.comp_patmatch
      val fs = List(prely, pguar, pinv).map(_.comp_patmatch_expr)
      val fprog = pprog.comp_patmatch
      val ffma = pfma.comp_patmatch_expr
      val fesl = pesl.comp_patmatch
      (cobj: Expr, matcher: MVMatch) =>
        if (cobj.rgboxp) {
          // The variable list is matched first, then rely, guarantee and invariant, and only after
          // them the program, formula and exceptions.
          val mt1 = reduce_matchfs_list(fs, List(cobj.rely, cobj.guar, cobj.inv), fvl(cobj.vl, matcher))
          fesl(cobj.exceptions, ffma(cobj.fma, fprog(cobj.prog, mt1)))
        } else fail
    case PatRgdia0(pvl, prely, pguar, pinv, prun, pprog, pfma, pesl) =>
      val fvl = pvl.comp_patmatch
      val fs = List(prely, pguar, pinv, prun).map(_.comp_patmatch_expr)
      val fprog = pprog.comp_patmatch
      val ffma = pfma.comp_patmatch_expr
      val fesl = pesl.comp_patmatch
      (cobj: Expr, matcher: MVMatch) =>
        if (cobj.rgdiap) {
          val mt1 = reduce_matchfs_list(fs, List(cobj.rely, cobj.guar, cobj.inv, cobj.run), fvl(cobj.vl, matcher))
          fesl(cobj.exceptions, ffma(cobj.fma, fprog(cobj.prog, mt1)))
        } else fail
    case PatVarprogexpr(pvl, pprog) =>
      val fvl = pvl.comp_patmatch
      val fprog = pprog.comp_patmatch
      (cobj: Expr, matcher: MVMatch) =>
        if (cobj.varprogexprp) fprog(cobj.prog, fvl(cobj.vl, matcher)) else fail
    case PatNumexpr(pnumexpr) => unary(_.numexprp, _.numexpr, pnumexpr)
    case PatLastExc(poptop) =>
      val fopt = comp_patmatch_option[PatOp, kiv.expr.Op](_.comp_patmatch, poptop)
      (cobj: Expr, matcher: MVMatch) => if (cobj.lastexcp) fopt(cobj.optop, matcher) else fail
  }
}
