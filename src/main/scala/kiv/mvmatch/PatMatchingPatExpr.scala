package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

/**
 * Interpreted matching of expression patterns. The match is extended from left to right, so a
 * metavariable bound in an earlier part must match the same object in a later part.
 */
object PatMatchingPatExpr {
  /**
   * A metavariable of a type variable's type stands for objects of any type.
   */
  def type_fits(mvtyp: Type, objtyp: Type): Boolean = mvtyp == objtyp || mvtyp.tyovp

  /**
   * Matches the patterns one by one against the objects; fails if the lengths differ.
   */
  def patmatch_exprlist(pats: List[PatExpr], objs: List[Expr], mt: MVMatch): MVMatch =
    if (pats.length != objs.length) fail
    else pats.zip(objs).foldLeft(mt)((m, po) => po._1.patmatch(po._2, m))
}

trait PatMatchingPatExpr { self: PatExpr =>
  import PatMatchingPatExpr._

  def patmatch(obj: Expr, mt: MVMatch): MVMatch = this match {
    case e: Expr => if (e == obj) mt else fail
    case mv: Exprmv =>
      if (type_fits(mv.typ, obj.typ)) add_exprmatch_to_patmatch(mt, mv, obj) else fail
    // A static term metavariable must not stand for a term with flexible variables.
    case mv: Termmv =>
      if (type_fits(mv.typ, obj.typ) && (mv.flexiblep || obj.free.forall(!_.flexiblep)))
        add_termmatch_to_patmatch(mt, mv, obj)
      else fail
    case mv: Xmv =>
      if (obj.xovp && type_fits(mv.typ, obj.typ) && mv.flexiblep == obj.flexiblep)
        add_xovmatch_to_patmatch(mt, mv, obj.asInstanceOf[Xov])
      else fail
    case PatAp(pfct, ptermlist) =>
      if (obj.app) patmatch_exprlist(ptermlist, obj.termlist, pfct.patmatch(obj.fct, mt)) else fail
    case PatAll(pvl, pfma) =>
      if (obj.allp) pfma.patmatch(obj.fma, pvl.patmatch(obj.vl, mt)) else fail
    case PatEx(pvl, pfma) =>
      if (obj.exp) pfma.patmatch(obj.fma, pvl.patmatch(obj.vl, mt)) else fail
    case PatLambda(pvl, pbody) =>
      if (obj.lambdap) pbody.patmatch(obj.lambdaexpr, pvl.patmatch(obj.vl, mt)) else fail
    case PatPrime(pvari) => if (obj.primep) pvari.patmatch(obj.vari, mt) else fail
    case PatDprime(pvari) => if (obj.dprimep) pvari.patmatch(obj.vari, mt) else fail
    case PatAlw(pfma) => if (obj.alwp) pfma.patmatch(obj.fma, mt) else fail
    case PatEv(pfma) => if (obj.evp) pfma.patmatch(obj.fma, mt) else fail
    case PatSnx(pfma) => if (obj.snxp) pfma.patmatch(obj.fma, mt) else fail
    case PatWnx(pfma) => if (obj.wnxp) pfma.patmatch(obj.fma, mt) else fail
    case PatPall(pfma) => if (obj.pallp) pfma.patmatch(obj.fma, mt) else fail
    case PatPex(pfma) => if (obj.pexp) pfma.patmatch(obj.fma, mt) else fail
    case PatStar(pfma) => if (obj.starp) pfma.patmatch(obj.fma, mt) else fail
    case PatUntil(p1, p2) => if (obj.untilp) p2.patmatch(obj.fma2, p1.patmatch(obj.fma1, mt)) else fail
    case PatUnless(p1, p2) => if (obj.unlessp) p2.patmatch(obj.fma2, p1.patmatch(obj.fma1, mt)) else fail
    case PatSustains(p1, p2) => if (obj.sustainsp) p2.patmatch(obj.fma2, p1.patmatch(obj.fma1, mt)) else fail
    case PatTlprefix(p1, p2) => if (obj.tlprefixp) p2.patmatch(obj.fma2, p1.patmatch(obj.fma1, mt)) else fail
    case PatBoxe(pprog, pfma, pesl) =>
      if (obj.boxp) pesl.patmatch(obj.exceptions, pfma.patmatch(obj.fma, pprog.patmatch_pexpr(obj.prog, mt))) else fail
    case PatDiae(pprog, pfma, pesl) =>
      if (obj.diap) pesl.patmatch(obj.exceptions, pfma.patmatch(obj.fma, pprog.patmatch_pexpr(obj.prog, mt))) else fail
    case PatSdiae(pprog, pfma, pesl) =>
      if (obj.sdiap) pesl.patmatch(obj.exceptions, pfma.patmatch(obj.fma, pprog.patmatch_pexpr(obj.prog, mt))) else fail
    case PatRgbox0(pvl, prely, pguar, pinv, pprog, pfma, pesl) =>
      if (obj.rgboxp) {
        val mt1 = pinv.patmatch(obj.inv, pguar.patmatch(obj.guar, prely.patmatch(obj.rely, pvl.patmatch(obj.vl, mt))))
        pesl.patmatch(obj.exceptions, pfma.patmatch(obj.fma, pprog.patmatch_pexpr(obj.prog, mt1)))
      } else fail
    case PatRgdia0(pvl, prely, pguar, pinv, prun, pprog, pfma, pesl) =>
      if (obj.rgdiap) {
        val mt1 = pinv.patmatch(obj.inv, pguar.patmatch(obj.guar, prely.patmatch(obj.rely, pvl.patmatch(obj.vl, mt))))
        pesl.patmatch(obj.exceptions, pfma.patmatch(obj.fma, pprog.patmatch_pexpr(obj.prog, prun.patmatch(obj.run, mt1))))
      } else fail
    case PatVarprogexpr(pvl, pprog) =>
      if (obj.varprogexprp) pprog.patmatch_pexpr(obj.prog, pvl.patmatch(obj.vl, mt)) else fail
    case PatNumexpr(pnumexpr) => if (obj.numexprp) pnumexpr.patmatch(obj.numexpr, mt) else fail
    // None matches only None; an operation pattern matches the operation of lastexc(op).
    case PatLastExc(poptop) =>
      if (!obj.lastexcp) fail
      else (poptop, obj.optop) match {
        case (None, None) => mt
        case (Some(pop), Some(op)) => pop.patmatch(op, mt)
        case _ => fail
      }
  }

  /**
   * Matches a pattern in a variable position (bound variables, assigned variables).
   */
  def patmatch_var(obj: Xov, mt: MVMatch): MVMatch = patmatch(obj, mt)
}
