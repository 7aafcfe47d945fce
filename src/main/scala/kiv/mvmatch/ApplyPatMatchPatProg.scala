/*
 * Turns program patterns back into programs from the bindings of a match, recursing into each
 * sub-pattern and rebuilding the same construct from kiv.prog. Tests and bodies go through
 * expression instantiation, variable positions go through apply_patmatch_var, and lists that
 * contain metavariables go through their own list patterns. A pattern that matches no named case
 * is tried as an IntPar pattern via patintpar_parts, and it fails if that finds no parts.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.prog._
import kiv.util.Basicfuns._

/**
 * Interpreted instantiation of program patterns with the bindings of a match.
 */
trait ApplyPatMatchPatProg extends PatPExpr { self: PatProg =>
  import PatMatchingPatProg.patintpar_parts

  override def apply_patmatch(mt: MVMatch): Prog = this match {
    // A concrete program is returned unchanged.
    case p: Prog => p
    case mv: Progmv => getMatchingProg(mt, mv)
    case mv: Parasgmv => getMatchingParasg(mt, mv)
    case PatParasg1(al) => Parasg1(al.map(_.apply_patmatch(mt)))
    // The assignments bound to the metavariable stand between the instantiated patterns.
    case PatParasg3(al1, mv, al2) =>
      Parasg1(al1.map(_.apply_patmatch(mt)) ::: getMatchingParasg(mt, mv).assignlist1 ::: al2.map(_.apply_patmatch(mt)))
    case PatComp(p1, p2) => Comp(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatIf0(pb, p1, op2) => If0(pb.apply_patmatch(mt), p1.apply_patmatch(mt), op2.map(_.apply_patmatch(mt)))
    case PatItlif0(pb, p1, op2) => Itlif0(pb.apply_patmatch(mt), p1.apply_patmatch(mt), op2.map(_.apply_patmatch(mt)))
    case PatWhile(pb, p) => While(pb.apply_patmatch(mt), p.apply_patmatch(mt))
    case PatItlwhile(pb, p) => Itlwhile(pb.apply_patmatch(mt), p.apply_patmatch(mt))
    case PatLoop(p, pcxp) => Loop(p.apply_patmatch(mt), pcxp.apply_patmatch(mt))
    // The procedure is fixed in the pattern and copied. Only the argument list is instantiated,
    // and that fails unless every output argument becomes a variable.
    case PatCall(proc, papl) => Call(proc, papl.apply_patmatch(mt))
    case PatBcall(proc, papl, pcxp) => Bcall(proc, papl.apply_patmatch(mt), pcxp.apply_patmatch(mt))
    case PatLet(pvdl, p) => Let(pvdl.apply_patmatch(mt), p.apply_patmatch(mt))
    case PatItllet(pvdl, p) => Itllet(pvdl.apply_patmatch(mt), p.apply_patmatch(mt))
    case PatWhen(p) => When(p.apply_patmatch(mt))
    case PatChoose(pvl, pb, p1, p2) =>
      Choose(pvl.apply_patmatch(mt), pb.apply_patmatch(mt), p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatItlchoose(pvl, pb, p1, p2) =>
      Itlchoose(pvl.apply_patmatch(mt), pb.apply_patmatch(mt), p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatForall(pvl, pb, p, optfair) =>
      // The fairness option is copied, not instantiated.
      Forall(pvl.apply_patmatch(mt), pb.apply_patmatch(mt), p.apply_patmatch(mt), optfair)
    case PatPstar(p) => Pstar(p.apply_patmatch(mt))
    case PatRpar(p1, p2) => Rpar(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatSpar(p1, p2) => Spar(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatApar(p1, p2) => Apar(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatPor(p1, p2) => Por(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatItlpor(p1, p2) => Itlpor(p1.apply_patmatch(mt), p2.apply_patmatch(mt))
    case PatAwait(pb) => Await(pb.apply_patmatch(mt))
    // The mover is copied; only the test and the body are instantiated.
    case PatAtomic(mover, pb, p) => Atomic(mover, pb.apply_patmatch(mt), p.apply_patmatch(mt))
    case PatExprprog(pfma) => Exprprog(pfma.apply_patmatch(mt))
    // The thrown operation is instantiated, and the type ty is kept from the pattern.
    case PatThrow0(pop, ty) => Throw0(pop.apply_patmatch(mt), ty)
    case PatTryCatch(p, pehl) => TryCatch(p.apply_patmatch(mt), pehl.apply_patmatch(mt))
    // The variable of a match program must instantiate to a variable.
    case PatMatchProg(pvar, pcases) => MatchProg(pvar.apply_patmatch_var(mt), pcases.map(_.apply_patmatch(mt)))
    case PatReturnAsg(poptxov, pbody) =>
      // An optional return variable must instantiate to a variable; a bound non-variable
      // expression fails.
      val optxov = poptxov.map(_.apply_patmatch(mt) match {
        case x: Xov => x
        case _ => fail
      })
      ReturnAsg(optxov, pbody.apply_patmatch(mt))
    case PatReturnProg(label, poptexpr) => ReturnProg(label, poptexpr.map(_.apply_patmatch(mt)))
    // The label and the assertions are copied from the pattern; only the optional action and the
    // optional program are instantiated.
    case PatAnnotated(label, poptaction, assertions, poptprog) =>
      Annotated(label, poptaction.map(_.apply_patmatch(mt)), assertions, poptprog.map(_.apply_patmatch(mt)))
    // Labeled patterns become Labeled3, with the label, the procedure and the substitution list
    // copied.
    case PatLabprog(label, proc, poptaction, substlist, poptprog) =>
      Labeled3(label, proc, poptaction.map(_.apply_patmatch(mt)), substlist, poptprog.map(_.apply_patmatch(mt)))
    // PatCP carries a finished program and returns it without using the match.
    case PatCP(prog) => prog
    // Any remaining pattern is asked for IntPar parts. The two lists and the two programs are
    // instantiated, fair and prec are copied, and a None result fails.
    case ip => patintpar_parts(ip) match {
      case Some((pl1, p1, pl2, p2, fair, prec)) =>
        IntPar(pl1.apply_patmatch(mt), p1.apply_patmatch(mt), pl2.apply_patmatch(mt), p2.apply_patmatch(mt), fair, prec)
      case None => fail
    }
  }
}
