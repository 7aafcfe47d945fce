/*
 * Compiles a program pattern into a function that extends a match so that the pattern equals a
 * given program, or calls fail. The case analysis and the compilation of every sub-pattern happen
 * once, in comp_patmatch_prog. Each returned closure destructures the program by constructor and
 * compares fixed parts such as procedures, fairness and mover types by equality. It then threads
 * the match through the parts, so each part's result feeds the next. comp_patmatch wraps it for
 * arbitrary PExpr objects.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.prog._
import kiv.util.Basicfuns._

import CompPatMatching._

/**
 * Compiled matching of program patterns: the parts are compiled once; the returned function tests
 * the kind of the program and threads the match through the compiled parts. The rare forms without
 * sub-patterns worth compiling (return, annotated, labelled and match programs, loops, throws) use
 * the interpreted matching inside the returned function.
 */
trait CompPatMatchingPatProg extends PatPExpr { self: PatProg =>
  import PatMatchingPatProg.patintpar_parts

  /**
   * A non-Prog object, such as an expression, fails without calling the compiled program matcher.
   */
  override def comp_patmatch: (PExpr, MVMatch) => MVMatch = {
    val f = comp_patmatch_prog
    (cobj: PExpr, matcher: MVMatch) => cobj match {
      case p: Prog => f(p, matcher)
      case _ => fail
    }
  }

  /**
   * sel returns the two parts only when the program has the expected constructor. The first part
   * is matched with the incoming match, and its result is used for the second.
   */
  private def binary(p1: PatPExpr, p2: PatPExpr, sel: Prog => Option[(PExpr, PExpr)]): (Prog, MVMatch) => MVMatch = {
    val f1 = p1.comp_patmatch
    val f2 = p2.comp_patmatch
    (cobj: Prog, matcher: MVMatch) => sel(cobj) match {
      case Some((o1, o2)) => f2(o2, f1(o1, matcher))
      case None => fail
    }
  }

  /**
   * Used for the optional else branch of the two conditionals.
   */
  private def optmatch(op: Option[PatPExpr]): (Option[PExpr], MVMatch) => MVMatch =
    comp_patmatch_option[PatPExpr, PExpr](_.comp_patmatch, op)

  def comp_patmatch_prog: (Prog, MVMatch) => MVMatch = this match {
    case p: Prog => (cobj: Prog, matcher: MVMatch) => if (p == cobj) matcher else fail
    case mv: Progmv => (cobj: Prog, matcher: MVMatch) => add_progmatch_to_patmatch(matcher, mv, cobj)
    // A parallel-assignment metavariable binds only a Parasg1; any other program fails.
    case mv: Parasgmv => (cobj: Prog, matcher: MVMatch) => cobj match {
      case pa: Parasg1 => add_parasgmatch_to_patmatch(matcher, mv, pa)
      case _ => fail
    }
    // The Parasg1's assignment list is handed to the list matcher compiled from al.
    case PatParasg1(al) =>
      val f = comp_patmatch_list[PatAssign, Assign](_.comp_patmatch)(al)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Parasg1(asgl) => f(asgl, matcher)
        case _ => fail
      }
    // The list view of a Parasg1 is its assignlist1, and the middle part left for mv is wrapped
    // back into a Parasg1 before it is bound.
    case PatParasg3(al1, mv, al2) =>
      val f = comp_patmatch_simplelist[PatAssign, Assign, Parasgmv, Parasg1](
        al1, mv, al2, _.comp_patmatch, _.assignlist1, Parasg1(_), add_parasgmatch_to_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case pa: Parasg1 => f(pa, matcher)
        case _ => fail
      }
    case PatComp(p1, p2) => binary(p1, p2, { case Comp(o1, o2) => Some((o1, o2)); case _ => None })
    case PatRpar(p1, p2) => binary(p1, p2, { case Rpar(o1, o2) => Some((o1, o2)); case _ => None })
    case PatSpar(p1, p2) => binary(p1, p2, { case Spar(o1, o2) => Some((o1, o2)); case _ => None })
    case PatApar(p1, p2) => binary(p1, p2, { case Apar(o1, o2) => Some((o1, o2)); case _ => None })
    case PatPor(p1, p2) => binary(p1, p2, { case Por(o1, o2) => Some((o1, o2)); case _ => None })
    case PatItlpor(p1, p2) => binary(p1, p2, { case Itlpor(o1, o2) => Some((o1, o2)); case _ => None })
    case PatWhile(pb, p) => binary(pb, p, { case While(b, o) => Some((b, o)); case _ => None })
    case PatItlwhile(pb, p) => binary(pb, p, { case Itlwhile(b, o) => Some((b, o)); case _ => None })
    // The condition is matched first, then the branch, then the optional else branch through
    // optmatch.
    case PatIf0(pb, p1, op2) =>
      val (fb, f1, f2) = (pb.comp_patmatch, p1.comp_patmatch, optmatch(op2))
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case If0(b, o1, oo2) => f2(oo2, f1(o1, fb(b, matcher)))
        case _ => fail
      }
    case PatItlif0(pb, p1, op2) =>
      val (fb, f1, f2) = (pb.comp_patmatch, p1.comp_patmatch, optmatch(op2))
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Itlif0(b, o1, oo2) => f2(oo2, f1(o1, fb(b, matcher)))
        case _ => fail
      }
    // The procedure is not a pattern: the call matches only if its procedure equals the pattern's,
    // after which only the arguments are matched.
    case PatCall(proc, papl) =>
      val f = papl.comp_patmatch
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Call(oproc, apl) if oproc == proc => f(apl, matcher)
        case _ => fail
      }
    // The arguments are matched before the extra expression cxp.
    case PatBcall(proc, papl, pcxp) =>
      val (f, fc) = (papl.comp_patmatch, pcxp.comp_patmatch_expr)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Bcall(oproc, apl, cxp) if oproc == proc => fc(cxp, f(apl, matcher))
        case _ => fail
      }
    case PatLet(pvdl, p) =>
      val (fv, fp) = (pvdl.comp_patmatch, p.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Let(vdl, o) => fp(o, fv(vdl, matcher))
        case _ => fail
      }
    case PatItllet(pvdl, p) =>
      val (fv, fp) = (pvdl.comp_patmatch, p.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Itllet(vdl, o) => fp(o, fv(vdl, matcher))
        case _ => fail
      }
    case PatWhen(p) =>
      val fp = p.comp_patmatch
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case When(o) => fp(o, matcher)
        case _ => fail
      }
    case PatPstar(p) =>
      val fp = p.comp_patmatch
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Pstar(o) => fp(o, matcher)
        case _ => fail
      }
    // The variable list is matched first, then the condition, the body and last the ifnone
    // program.
    case PatChoose(pvl, pb, p1, p2) =>
      val (fvl, fb, f1, f2) = (pvl.comp_patmatch, pb.comp_patmatch_expr, p1.comp_patmatch, p2.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Choose(vl, b, o1, o2) => f2(o2, f1(o1, fb(b, fvl(vl, matcher))))
        case _ => fail
      }
    case PatItlchoose(pvl, pb, p1, p2) =>
      val (fvl, fb, f1, f2) = (pvl.comp_patmatch, pb.comp_patmatch_expr, p1.comp_patmatch, p2.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Itlchoose(vl, b, o1, o2) => f2(o2, f1(o1, fb(b, fvl(vl, matcher))))
        case _ => fail
      }
    // The fairness option must be equal, not matched, so a differing option fails before any part
    // is matched.
    case PatForall(pvl, pb, p, poptfair) =>
      val (fvl, fb, fp) = (pvl.comp_patmatch, pb.comp_patmatch_expr, p.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Forall(vl, b, o, optfair) if optfair == poptfair => fp(o, fb(b, fvl(vl, matcher)))
        case _ => fail
      }
    case PatAwait(pb) =>
      val fb = pb.comp_patmatch_expr
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Await(b) => fb(b, matcher)
        case _ => fail
      }
    // The mover type is compared by equality, like the procedure of a call.
    case PatAtomic(mover, pb, p) =>
      val (fb, fp) = (pb.comp_patmatch_expr, p.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Atomic(omover, b, o) if omover == mover => fp(o, fb(b, matcher))
        case _ => fail
      }
    case PatExprprog(pfma) =>
      val ff = pfma.comp_patmatch_expr
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case Exprprog(fma) => ff(fma, matcher)
        case _ => fail
      }
    // The program is matched before the handlers.
    case PatTryCatch(p, pehl) =>
      val (fp, fh) = (p.comp_patmatch, pehl.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case TryCatch(o, handlers) => fh(handlers, fp(o, matcher))
        case _ => fail
      }
    // fair and prec must equal the object's. The four compiled parts are then paired with the
    // object's four parts through reduce_matchfs_list.
    case ip if patintpar_parts(ip).nonEmpty =>
      val (pl1, p1, pl2, p2, fair, prec) = patintpar_parts(ip).get
      val fs = List(pl1.comp_patmatch, p1.comp_patmatch, pl2.comp_patmatch, p2.comp_patmatch)
      (cobj: Prog, matcher: MVMatch) => cobj match {
        case IntPar(l1, o1, l2, o2, ofair, oprec) if ofair == fair && oprec == prec =>
          reduce_matchfs_list(fs, List(l1, o1, l2, o2), matcher)
        case _ => fail
      }
    // Forms without a case of their own run the interpreted patmatch on each call, with no work
    // done at compile time.
    case _ => (cobj: Prog, matcher: MVMatch) => patmatch(cobj, matcher)
  }
}
