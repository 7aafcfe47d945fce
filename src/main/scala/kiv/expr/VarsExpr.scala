/*
 * Computes the Xov values occurring in an expression by structural recursion, threading an
 * accumulator list through subterms. Quantifiers and lambdas contribute only the body variables
 * they do not bind. varsSet gives the symbols of that result as a mutable set.
 */
package kiv.expr

import kiv.util.Destrfuns
import kiv.util.Primitive.{adjoin_eq, adjoinmap}
import collection.mutable.HashSet

trait VarsExpr { this : Expr =>

  def vrs(vl : List[Xov]) : List[Xov] = this match {
    // InstOp adds nothing; OldXov adds its inner variable rather than itself.
    case InstOp(nfkt, olddecl) => vl
    case OldXov(vari) => adjoin_eq(vari, vl)
    case xov : Xov => adjoin_eq(xov, vl)
    case Ap(fct, termlist) => adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), termlist, fct.vrs(vl))
    // The body is collected from Nil, not onto vl, so that taking away the bound list vl1 cannot
    // also strip entries that were already in vl from outside the binder.
    case All(vl1, fma) => Destrfuns.det_nrunion_eq(Destrfuns.destrdifference_eq(fma.vrs(Nil), vl1), vl)
    case Ex(vl1, fma) => Destrfuns.det_nrunion_eq(Destrfuns.destrdifference_eq(fma.vrs(Nil), vl1), vl)
    case Lambda(vl1, lambdaexpr) => Destrfuns.det_nrunion_eq(Destrfuns.destrdifference_eq(lambdaexpr.vrs(Nil), vl1), vl)
    case Boxe(p, f, exceptions) => Vars.exceptions_vrs(f.vrs(p.vrs(vl)), exceptions)
    case Diae(p, f, exceptions) => Vars.exceptions_vrs(f.vrs(p.vrs(vl)), exceptions)
    case Sdiae(p, f, exceptions) =>  Vars.exceptions_vrs(f.vrs(p.vrs(vl)), exceptions)
    case Rgbox0(vl1, rely, guar, inv, p, f, exceptions) =>
      // Order of visits: the variables in vl1, then rely, guarantee, invariant, program, formula,
      // and last the exception formulas.
      Vars.exceptions_vrs(f.vrs(p.vrs(inv.vrs(guar.vrs(rely.vrs(adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), vl1, vl)))))), exceptions)
    case Rgdia0(vl1, rely, guar, inv, run, p, f, exceptions) =>
       Vars.exceptions_vrs(f.vrs(p.vrs(run.vrs(inv.vrs(guar.vrs(rely.vrs(adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), vl1, vl))))))), exceptions)
    case Laststep => vl
    case LastExc(_) => vl
    case Prime(p) => p.vrs(vl)
    case Dprime(p) => p.vrs(vl)
    case Alw(fma) => fma.vrs(vl)
    case Star(fma) => fma.vrs(vl)
    case Ev(fma) => fma.vrs(vl)
    case Until(fma1, fma2) => fma2.vrs(fma1.vrs(vl))
    // Unless and Sustains visit their second argument first, unlike Until and Tlprefix, which
    // changes the order of entries in the result.
    case Unless(fma1, fma2) => fma1.vrs(fma2.vrs(vl))
    case Sustains(fma1, fma2) => fma1.vrs(fma2.vrs(vl))
    case Snx(fma) => fma.vrs(vl)
    case Wnx(fma) => fma.vrs(vl)
    case Tlprefix(fma1, fma2) => fma2.vrs(fma1.vrs(vl))
    case Pall(fma1) => fma1.vrs(vl)
    case Pex(fma1) => fma1.vrs(vl)
    case Numexpr(numexpr) => numexpr.vrs(vl)
    case Blocked => vl
    case Varprogexpr(vl1, prog) => prog.vrs(adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), vl1, vl))
  }

  def varsSet: HashSet[Symbol] = {
    var hs: HashSet[Symbol] = HashSet[Symbol]()
    vrs(Nil).foreach(x => hs += x.xovsym)
    hs
  }
}
