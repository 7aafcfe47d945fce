/*
 * Matches program patterns against concrete programs by threading an MVMatch through every part
 * and returning the extended match, or calling fail. The trait's patmatch dispatches on the
 * pattern kind. Concrete programs and PatCP compare by equality, and metavariables bind the whole
 * object. Structural patterns require the same constructor and then match their children left to
 * right, so the bindings from earlier children are already in the match when later children are
 * matched. The companion object supplies list, option and parallel-assignment helpers, and it
 * reduces the ten interleaving patterns to one tuple so that a single fallback case handles them
 * all.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv._
import kiv.prog._
import kiv.util.Basicfuns._

object PatMatchingPatProg {
  /**
   * The parts of the ten interleaving patterns: labels, programs, fairness and precedence.
   */
  def patintpar_parts(p: PatProg): Option[(PatExpr, PatPExpr, PatExpr, PatPExpr, Boolean, IntParPrecedence)] = p match {
    // Each fair/unfair pair differs only in the flag; for example, PatNfiparl yields (…, false,
    // PrecLeft), so it matches only an IntPar that is unfair with precedence PrecLeft.
    case PatIpar(l1, p1, l2, p2) => Some((l1, p1, l2, p2, true, PrecSame))
    case PatNfipar(l1, p1, l2, p2) => Some((l1, p1, l2, p2, false, PrecSame))
    case PatIparl(l1, p1, l2, p2) => Some((l1, p1, l2, p2, true, PrecLeft))
    case PatNfiparl(l1, p1, l2, p2) => Some((l1, p1, l2, p2, false, PrecLeft))
    case PatIparr(l1, p1, l2, p2) => Some((l1, p1, l2, p2, true, PrecRight))
    case PatNfiparr(l1, p1, l2, p2) => Some((l1, p1, l2, p2, false, PrecRight))
    case PatIparlb(l1, p1, l2, p2) => Some((l1, p1, l2, p2, true, PrecLeftBlocked))
    case PatNfiparlb(l1, p1, l2, p2) => Some((l1, p1, l2, p2, false, PrecLeftBlocked))
    case PatIparrb(l1, p1, l2, p2) => Some((l1, p1, l2, p2, true, PrecRightBlocked))
    case PatNfiparrb(l1, p1, l2, p2) => Some((l1, p1, l2, p2, false, PrecRightBlocked))
    // Any other pattern gives None, which makes the final case of patmatch fail.
    case _ => None
  }

  def patmatch_pexprlist(pats: List[PatPExpr], objs: List[PExpr], mt: MVMatch): MVMatch =
    // A length mismatch fails before any part is matched; for example, two patterns against three
    // programs fail even if the first two would match.
    if (pats.length != objs.length) fail
    else pats.zip(objs).foldLeft(mt)((m, po) => po._1.patmatch_pexpr(po._2, m))

  def patmatch_optpexpr(opat: Option[PatPExpr], oobj: Option[PExpr], mt: MVMatch): MVMatch = (opat, oobj) match {
    // An absent pattern matches only an absent object, a present pattern matches only a present
    // one, and any mix of None and Some fails.
    case (None, None) => mt
    case (Some(p), Some(o)) => p.patmatch_pexpr(o, mt)
    case _ => fail
  }

  def patmatch_optexpr(opat: Option[PatExpr], oobj: Option[Expr], mt: MVMatch): MVMatch = (opat, oobj) match {
    // Same rule for optional expression patterns; used for the actions of annotated and labelled
    // programs.
    case (None, None) => mt
    case (Some(p), Some(o)) => p.patmatch(o, mt)
    case _ => fail
  }

  /**
   * Matches assignment patterns, then a metavariable for the assignments between them, then the
   * trailing patterns (like the compiled simple-list matching).
   */
  def patmatch_parasg3(al1: List[PatAssign], mv: Parasgmv, al2: List[PatAssign], obj: List[Assign], mt: MVMatch): MVMatch = {
    val len1 = al1.length
    val len2 = al2.length
    // Fails when the fixed patterns need more assignments than exist; for example, two leading and
    // one trailing pattern against two assignments fail.
    if (obj.length < len1 + len2) fail
    else {
      val mt1 = al1.zip(obj.take(len1)).foldLeft(mt)((m, po) => po._1.patmatch(po._2, m))
      // Trailing patterns align with the last len2 assignments; with 5 assignments, len1 = 2 and
      // len2 = 1, they take index 4, and the metavariable gets indices 2 and 3.
      val mt2 = al2.zip(obj.drop(obj.length - len2)).foldLeft(mt1)((m, po) => po._1.patmatch(po._2, m))
      // The middle part is wrapped in Parasg1 so that the metavariable is bound to a program; with
      // 3 assignments, len1 = 2 and len2 = 1, it is bound to an empty list.
      add_parasgmatch_to_patmatch(mt2, mv, Parasg1(obj.drop(len1).take(obj.length - len1 - len2)))
    }
  }
}

/**
 * Interpreted matching of program patterns: the kind of the program must agree, then the parts
 * are matched from left to right.
 */
trait PatMatchingPatProg extends PatPExpr { self: PatProg =>
  import PatMatchingPatProg._

  /**
   * Only a Prog can match a program pattern; any other PExpr fails here.
   */
  override def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = obj match {
    case p: Prog => patmatch(p, mt)
    case _ => fail
  }

  def patmatch(obj: Prog, mt: MVMatch): MVMatch = this match {
    // The equality case comes first, so a pattern that is itself a concrete program matches only
    // an equal program and never reaches the structural cases.
    case p: Prog => if (p == obj) mt else fail
    // A program metavariable accepts a program of any kind.
    case mv: Progmv => add_progmatch_to_patmatch(mt, mv, obj)
    // A parallel-assignment metavariable binds only a Parasg1; any other program fails.
    case mv: Parasgmv => obj match {
      case pa: Parasg1 => add_parasgmatch_to_patmatch(mt, mv, pa)
      case _ => fail
    }
    case PatParasg1(al) => obj match {
      // The length guard is needed because zip would otherwise drop the surplus assignments and
      // report a match.
      case Parasg1(asgl) if asgl.length == al.length =>
        al.zip(asgl).foldLeft(mt)((m, po) => po._1.patmatch(po._2, m))
      case _ => fail
    }
    case PatParasg3(al1, mv, al2) => obj match {
      case Parasg1(asgl) => patmatch_parasg3(al1, mv, al2, asgl, mt)
      case _ => fail
    }
    case PatComp(p1, p2) => obj match {
      // The match produced by the first child is the input for the second; this left-to-right
      // chaining is shared by Rpar, Spar, Apar, Por and Itlpor.
      case Comp(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatIf0(pb, p1, op2) => obj match {
      // Order is test, then-branch, then optional else; an else pattern against an object with no
      // else fails in patmatch_optpexpr.
      case If0(b, o1, oo2) => patmatch_optpexpr(op2, oo2, p1.patmatch_pexpr(o1, pb.patmatch_pexpr(b, mt)))
      case _ => fail
    }
    case PatItlif0(pb, p1, op2) => obj match {
      case Itlif0(b, o1, oo2) => patmatch_optpexpr(op2, oo2, p1.patmatch_pexpr(o1, pb.patmatch_pexpr(b, mt)))
      case _ => fail
    }
    case PatWhile(pb, p) => obj match {
      case While(b, o) => p.patmatch_pexpr(o, pb.patmatch_pexpr(b, mt))
      case _ => fail
    }
    case PatItlwhile(pb, p) => obj match {
      case Itlwhile(b, o) => p.patmatch_pexpr(o, pb.patmatch_pexpr(b, mt))
      case _ => fail
    }
    case PatLoop(p, pcxp) => obj match {
      case Loop(o, cxp) => pcxp.patmatch(cxp, p.patmatch_pexpr(o, mt))
      case _ => fail
    }
    // The procedure of a call pattern is fixed.
    case PatCall(proc, papl) => obj match {
      case Call(oproc, apl) if oproc == proc => papl.patmatch(apl, mt)
      case _ => fail
    }
    case PatBcall(proc, papl, pcxp) => obj match {
      case Bcall(oproc, apl, cxp) if oproc == proc => pcxp.patmatch(cxp, papl.patmatch(apl, mt))
      case _ => fail
    }
    case PatLet(pvdl, p) => obj match {
      case Let(vdl, o) => p.patmatch_pexpr(o, pvdl.patmatch(vdl, mt))
      case _ => fail
    }
    case PatItllet(pvdl, p) => obj match {
      case Itllet(vdl, o) => p.patmatch_pexpr(o, pvdl.patmatch(vdl, mt))
      case _ => fail
    }
    case PatWhen(p) => obj match {
      case When(o) => p.patmatch_pexpr(o, mt)
      case _ => fail
    }
    case PatChoose(pvl, pb, p1, p2) => obj match {
      // Variable list, then test, then chosen program, then ifnone program.
      case Choose(vl, b, o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, pb.patmatch(b, pvl.patmatch(vl, mt))))
      case _ => fail
    }
    case PatItlchoose(pvl, pb, p1, p2) => obj match {
      case Itlchoose(vl, b, o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, pb.patmatch(b, pvl.patmatch(vl, mt))))
      case _ => fail
    }
    case PatForall(pvl, pb, p, poptfair) => obj match {
      // The fairness options are compared by equality, so None matches only None and Some(true)
      // does not match Some(false).
      case Forall(vl, b, o, optfair) if optfair == poptfair => p.patmatch_pexpr(o, pb.patmatch(b, pvl.patmatch(vl, mt)))
      case _ => fail
    }
    case PatPstar(p) => obj match {
      case Pstar(o) => p.patmatch_pexpr(o, mt)
      case _ => fail
    }
    case PatRpar(p1, p2) => obj match {
      case Rpar(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatSpar(p1, p2) => obj match {
      case Spar(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatApar(p1, p2) => obj match {
      case Apar(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatPor(p1, p2) => obj match {
      case Por(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatItlpor(p1, p2) => obj match {
      case Itlpor(o1, o2) => p2.patmatch_pexpr(o2, p1.patmatch_pexpr(o1, mt))
      case _ => fail
    }
    case PatAwait(pb) => obj match {
      case Await(b) => pb.patmatch(b, mt)
      case _ => fail
    }
    case PatAtomic(mover, pb, p) => obj match {
      // The mover is fixed and compared by equality; only the test and the body are matched.
      case Atomic(omover, b, o) if omover == mover => p.patmatch_pexpr(o, pb.patmatch(b, mt))
      case _ => fail
    }
    case PatExprprog(pfma) => obj match {
      case Exprprog(fma) => pfma.patmatch(fma, mt)
      case _ => fail
    }
    // Only the operation is matched; the second field is ignored on both sides.
    case PatThrow0(pop, _) => obj match {
      case Throw0(op, _) => pop.patmatch(op, mt)
      case _ => fail
    }
    case PatTryCatch(p, pehl) => obj match {
      case TryCatch(o, handlers) => pehl.patmatch(handlers, p.patmatch_pexpr(o, mt))
      case _ => fail
    }
    case PatMatchProg(pvar, pcases) => obj match {
      case MatchProg(mvar, mcases) if mcases.length == pcases.length =>
        // The matched expression comes first, then the cases pairwise in order; the length guard
        // keeps zip from dropping cases.
        pcases.zip(mcases).foldLeft(pvar.patmatch(mvar, mt))((m, pc) => pc._1.patmatch(pc._2, m))
      case _ => fail
    }
    case PatReturnAsg(poptxov, pbody) => obj match {
      // The optional result variable is matched before the body.
      case ReturnAsg(optxov, body) => pbody.patmatch_pexpr(body, patmatch_optpexpr(poptxov, optxov, mt))
      case _ => fail
    }
    case PatReturnProg(plabel, poptexpr) => obj match {
      // The label must be equal; only the optional expression is matched.
      case ReturnProg(label, optexpr) if label == plabel => patmatch_optpexpr(poptexpr, optexpr, mt)
      case _ => fail
    }
    case PatAnnotated(plabel, poptaction, passertions, poptprog) => obj match {
      // Label and assertion list must be equal; the action is matched before the program.
      case Annotated(label, optaction, assertions, optprog) if label == plabel && assertions == passertions =>
        patmatch_optpexpr(poptprog, optprog, patmatch_optexpr(poptaction, optaction, mt))
      case _ => fail
    }
    case PatLabprog(plabel, pproc, poptaction, psubstlist, poptprog) => obj match {
      // Label, procedure and substitution list must equal the pattern's; only the action and the
      // program are matched.
      case Labeled3(label, proc, optaction, substlist, optprog) if label == plabel && proc == pproc && substlist == psubstlist =>
        patmatch_optpexpr(poptprog, optprog, patmatch_optexpr(poptaction, optaction, mt))
      case _ => fail
    }
    // PatCP holds a concrete program and matches only an equal one.
    case PatCP(prog) => if (prog == obj) mt else fail
    // Every remaining pattern is tried as an interleaving, with the parts taken in the order
    // label1, program1, label2, program2.
    case ip => patintpar_parts(ip) match {
      case Some((pl1, p1, pl2, p2, fair, prec)) => obj match {
        // Fairness and precedence must both agree; for example, PatIparlb needs fairness true and
        // PrecLeftBlocked.
        case IntPar(l1, o1, l2, o2, ofair, oprec) if ofair == fair && oprec == prec =>
          p2.patmatch_pexpr(o2, pl2.patmatch(l2, p1.patmatch_pexpr(o1, pl1.patmatch(l1, mt))))
        case _ => fail
      }
      // A pattern that is none of the listed kinds and not an interleaving matches nothing.
      case None => fail
    }
  }
}
