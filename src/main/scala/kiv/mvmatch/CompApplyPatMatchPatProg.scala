/*
 * Turns a program pattern into a function from a match to a program. The case analysis and the
 * compilation of sub-patterns run once, when comp_apply_patmatch is called, so each later call
 * only runs the stored closures. Binary and unary constructors share the helpers binary and unary.
 * The other forms compile each part and rebuild the same constructor, copying fixed parts such as
 * procedures, fairness and mover types unchanged. Forms without a case of their own fall back to
 * apply_patmatch on every call.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.prog._

/**
 * Compiled instantiation of program patterns: the parts are compiled once; the returned function
 * builds the program from the bindings of a match. The rare forms (return, annotated, labelled and
 * match programs, loops, throws) are instantiated interpreted inside the returned function.
 */
trait CompApplyPatMatchPatProg extends PatPExpr { self: PatProg =>
  import PatMatchingPatProg.patintpar_parts

  /**
   * Both sub-patterns are compiled here, outside the closure. Each call applies the two compiled
   * functions to the same match and passes the results, first then second, to constr.
   */
  private def binary(p1: PatPExpr, p2: PatPExpr, constr: (PExpr, PExpr) => Prog): MVMatch => Prog = {
    val f1 = p1.comp_apply_patmatch
    val f2 = p2.comp_apply_patmatch
    (subst: MVMatch) => constr(f1(subst), f2(subst))
  }

  private def unary(p: PatPExpr, constr: PExpr => Prog): MVMatch => Prog = {
    val f = p.comp_apply_patmatch
    (subst: MVMatch) => constr(f(subst))
  }

  /**
   * The case is chosen on the pattern itself, not on a match. A concrete Prog ignores the match
   * and is returned as it is, and the two metavariable kinds read their binding from the match
   * through Mv.
   */
  override def comp_apply_patmatch: MVMatch => Prog = this match {
    case p: Prog => (_: MVMatch) => p
    case mv: Progmv => (subst: MVMatch) => getMatchingProg(subst, mv)
    case mv: Parasgmv => (subst: MVMatch) => getMatchingParasg(subst, mv)
    case PatParasg1(al) =>
      val f = CompApplyPatmatch.comp_apply_patmatch_list[PatAssign, Assign](al, _.comp_apply_patmatch)
      (subst: MVMatch) => Parasg1(f(subst))
    // The result is one Parasg1 holding the prefix assignments, then those of the Parasg1 bound to
    // mv, then the suffix. For example, x:=1, mv bound to y:=2, z:=3, and w:=4 give x:=1, y:=2,
    // z:=3, w:=4.
    case PatParasg3(al1, mv, al2) =>
      val f1 = CompApplyPatmatch.comp_apply_patmatch_list[PatAssign, Assign](al1, _.comp_apply_patmatch)
      val f2 = CompApplyPatmatch.comp_apply_patmatch_list[PatAssign, Assign](al2, _.comp_apply_patmatch)
      (subst: MVMatch) => Parasg1(f1(subst) ::: getMatchingParasg(subst, mv).assignlist1 ::: f2(subst))
    case PatComp(p1, p2) => binary(p1, p2, Comp(_, _))
    case PatRpar(p1, p2) => binary(p1, p2, Rpar(_, _))
    case PatSpar(p1, p2) => binary(p1, p2, Spar(_, _))
    case PatApar(p1, p2) => binary(p1, p2, Apar(_, _))
    case PatPor(p1, p2) => binary(p1, p2, Por(_, _))
    case PatItlpor(p1, p2) => binary(p1, p2, Itlpor(_, _))
    // The condition pattern comes first, so While receives the instantiated condition as its first
    // argument.
    case PatWhile(pb, p) => binary(pb, p, While(_, _))
    case PatItlwhile(pb, p) => binary(pb, p, Itlwhile(_, _))
    case PatWhen(p) => unary(p, When(_))
    case PatPstar(p) => unary(p, Pstar(_))
    // The else branch is optional; comp_apply_patmatch_optpexpr compiles it so that the closure
    // passes on an optional program.
    case PatIf0(pb, p1, op2) =>
      val (fb, f1, f2) = (pb.comp_apply_patmatch, p1.comp_apply_patmatch, CompApplyPatmatch.comp_apply_patmatch_optpexpr(op2))
      (subst: MVMatch) => If0(fb(subst), f1(subst), f2(subst))
    case PatItlif0(pb, p1, op2) =>
      val (fb, f1, f2) = (pb.comp_apply_patmatch, p1.comp_apply_patmatch, CompApplyPatmatch.comp_apply_patmatch_optpexpr(op2))
      (subst: MVMatch) => Itlif0(fb(subst), f1(subst), f2(subst))
    case PatCall(proc, papl) =>
      val f = papl.comp_apply_patmatch
      (subst: MVMatch) => Call(proc, f(subst))
    case PatBcall(proc, papl, pcxp) =>
      val (f, fc) = (papl.comp_apply_patmatch, pcxp.comp_apply_patmatch)
      (subst: MVMatch) => Bcall(proc, f(subst), fc(subst))
    case PatLet(pvdl, p) =>
      val (fv, fp) = (pvdl.comp_apply_patmatch, p.comp_apply_patmatch)
      (subst: MVMatch) => Let(fv(subst), fp(subst))
    case PatItllet(pvdl, p) =>
      val (fv, fp) = (pvdl.comp_apply_patmatch, p.comp_apply_patmatch)
      (subst: MVMatch) => Itllet(fv(subst), fp(subst))
    case PatChoose(pvl, pb, p1, p2) =>
      val (fvl, fb, f1, f2) = (pvl.comp_apply_patmatch, pb.comp_apply_patmatch, p1.comp_apply_patmatch, p2.comp_apply_patmatch)
      (subst: MVMatch) => Choose(fvl(subst), fb(subst), f1(subst), f2(subst))
    case PatItlchoose(pvl, pb, p1, p2) =>
      val (fvl, fb, f1, f2) = (pvl.comp_apply_patmatch, pb.comp_apply_patmatch, p1.comp_apply_patmatch, p2.comp_apply_patmatch)
      (subst: MVMatch) => Itlchoose(fvl(subst), fb(subst), f1(subst), f2(subst))
    case PatForall(pvl, pb, p, optfair) =>
      val (fvl, fb, fp) = (pvl.comp_apply_patmatch, pb.comp_apply_patmatch, p.comp_apply_patmatch)
      (subst: MVMatch) => Forall(fvl(subst), fb(subst), fp(subst), optfair)
    case PatAwait(pb) =>
      val fb = pb.comp_apply_patmatch
      (subst: MVMatch) => Await(fb(subst))
    case PatAtomic(mover, pb, p) =>
      val (fb, fp) = (pb.comp_apply_patmatch, p.comp_apply_patmatch)
      (subst: MVMatch) => Atomic(mover, fb(subst), fp(subst))
    case PatExprprog(pfma) =>
      val ff = pfma.comp_apply_patmatch
      (subst: MVMatch) => Exprprog(ff(subst))
    case PatTryCatch(p, pehl) =>
      val (fp, fh) = (p.comp_apply_patmatch, pehl.comp_apply_patmatch)
      (subst: MVMatch) => TryCatch(fp(subst), fh(subst))
    // patintpar_parts is called twice, once in the guard and once for the parts, but only at
    // compile time. Fairness and prec are copied into the IntPar unchanged.
    case ip if patintpar_parts(ip).nonEmpty =>
      val (pl1, p1, pl2, p2, fair, prec) = patintpar_parts(ip).get
      val (fl1, f1, fl2, f2) = (pl1.comp_apply_patmatch, p1.comp_apply_patmatch, pl2.comp_apply_patmatch, p2.comp_apply_patmatch)
      (subst: MVMatch) => IntPar(fl1(subst), f1(subst), fl2(subst), f2(subst), fair, prec)
    case _ => (subst: MVMatch) => apply_patmatch(subst)
  }
}
