/*
 * Computes the Xov values of a program by structural recursion over every program form, threading
 * an accumulator through subprograms, conditions and calls. Let, choose, forall and match forms
 * collect their inner parts from Nil, take away the variables they introduce and merge the rest
 * into the accumulator. Both walks use vrs_parasg1 for parallel assignments. progvrs_nprog follows
 * the same shape but recurses through progvrs and skips assertion lists of Annotated and
 * substitution terms of Labeled3.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Primitive._
import Destrfuns._

trait VarsProg { this : Prog =>

  def vrs(vrs : List[Xov]) : List[Xov] = this match {

    case Parasg1(assignlist1) =>
      vrs_parasg1(vrs)

    case BinaryProg(prog1, prog2) =>
      prog2.vrs(prog1.vrs(vrs))

    case AnyIf(bxp, prog1, prog2) =>
      prog2.vrs(prog1.vrs(bxp.vrs(vrs)))

    case TryCatch(prog, handlers) =>
      // The protected program is visited first, then each handler in list order; the operation in
      // OpHandler adds nothing.
      handlers.foldLeft(prog.vrs(vrs))((vrsList, handler) => handler match {
        case OpHandler(_, handler) =>
          val res = handler.vrs(vrsList)
          res
        case DefaultHandler(handler) =>
          val res = handler.vrs(vrsList)
          res
      })

    case Throw0(_, _) => vrs

    case MatchProg(matchVar, matchCases) =>
      // The matched variable joins first. usedVars comes from vrs_matchcasepat and boundedVars
      // from vrs_matchcaseprog; only usedVars minus boundedVars is merged, so each case adds
      // pattern Xov values that its program does not also produce.
      matchCases.foldLeft(adjoin_eq(matchVar, vrs))((vrsList, matchCase) => {
        val boundedVars = matchCase.vrs_matchcaseprog(List[Xov]())
        val usedVars = matchCase.vrs_matchcasepat(List[Xov]())
        det_nrunion_eq(destrdifference_eq(usedVars, boundedVars), vrsList)
      })

    case AnyWhile(bxp, prog) =>
      prog.vrs(bxp.vrs(vrs))

    case loop : Loop =>
      loop.prog.vrs(loop.cxp.vrs(vrs))

    case Call(_, apl) =>
      apl.vrs(vrs)

    case Bcall(_, apl, cxp) =>
      apl.vrs(cxp.vrs(vrs))

    case AnyLet(vdl, prog) =>
      // vvs holds the declared variables, collected from Nil; vts holds the initial terms,
      // collected onto the incoming list. The body is collected from Nil so taking away vvs strips
      // only occurrences inside the body. Example: let x = y in z := x with vrs = (w) yields w, y
      // and z, without x.
      val vvs = adjoinmap((x: Vdecl, v: List[Xov]) => x.vrs_vdeclvar(v), vdl, Nil)
      val vts = adjoinmap((x: Vdecl, v: List[Xov]) => x.vrs_vdeclterm(v), vdl, vrs)
      det_nrunion_eq(destrdifference_eq(prog.vrs(Nil), vvs), vts)

    case Skip | Abort =>
      vrs

    case AnyChoose(_, simplebxp, prog, prog2) =>
      // The condition and prog are collected from Nil and cleared of the choose variables; prog2
      // is collected onto vrs and is not touched by that removal.
      det_nrunion_eq(
        destrdifference_eq(simplebxp.vrs(prog.vrs(Nil)),
          adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), choosevl, Nil)),
        prog2.vrs(vrs))

    case Forall(forallvl, simplebxp, prog, _) =>
      // Like choose, but with no second program the remainder is merged straight into vrs.
      det_nrunion_eq(
        destrdifference_eq(simplebxp.vrs(prog.vrs(Nil)),
          adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), forallvl, Nil)),
        vrs)

    case Pblocked => vrs

    case UnaryProg(prog) =>
      prog.vrs(vrs)

    case par : IntPar =>
      par.prog2.vrs(par.lbl2.vrs(par.prog1.vrs(par.lbl1.vrs(vrs))))

    case Await(simplebxp) =>
      simplebxp.vrs(vrs)

    case Atomic(_, simplebxp, prog) =>
      prog.vrs(simplebxp.vrs(vrs))

    case Exprprog(fma) =>
      fma.vrs(vrs)

    case Precall(_, apl) =>
      apl.vrs(vrs)

    case annotated : Annotated =>
      val assertionlist = annotated.assertionlist
      annotated.optProg match {
        case Some(p) =>
          // Assertions are collected before the wrapped program; with no program only the
          // assertions contribute.
          p.vrs(adjoinmap((x: Assertion, v: List[Xov]) => x.vrs(v), assertionlist, vrs))
        case None => adjoinmap((x: Assertion, v: List[Xov]) => x.vrs(v), assertionlist, vrs)
      }

    case labeled : Labeled3 =>
      val substlist = labeled.substlist
      labeled.optProg match {
        case Some(p) =>
          // Only the substitution terms are visited, not suvarlist, unlike Substlist.vrs.
          p.vrs(adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), substlist.sutermlist, vrs))
        case None => adjoinmap((x: Expr, v: List[Xov]) => x.vrs(v), substlist.sutermlist, vrs)
      }

    case rp : ReturnProg =>
      rp.returnexpr match {
        case None => vrs
        case Some(e) => e.vrs(vrs)
      }

    case asg : ReturnAsg =>
      val optXov = asg.optXov
      // An optional target variable joins before the body's Xov values.
      asg.body.vrs(if (optXov.isDefined) adjoin_eq(optXov.get, vrs) else vrs)
  }

  def vrs_parasg1(vars : List[Xov]) : List[Xov] =
    adjoinmap((x: Assign, v: List[Xov]) => x.vrs(v), assignlist1, vars)

  def progvrs_nprog(vrs : List[Xov]) : List[Xov] = this match {

    case Parasg1(assignlist1) =>
      vrs_parasg1(vrs)

    case be1: BinaryProg =>
      val vrs1 = be1.prog1.progvrs(vrs)
      val vrs2 = be1.prog2.progvrs(vrs1)
      vrs2

    case AnyIf(bxp, prog1, prog2) =>
      prog2.progvrs(prog1.progvrs(bxp.vrs(vrs)))

    case TryCatch(prog, handlers) =>
      handlers.foldLeft(prog.progvrs(vrs))((vrsList, handler) => handler match {
        case OpHandler(_, handler) =>
          handler.progvrs(vrsList)
        case DefaultHandler(handler) =>
          handler.progvrs(vrsList)
      })

    case Throw0(_, _) => vrs

    case MatchProg(matchVar, matchCases) =>
      matchCases.foldLeft(adjoin_eq(matchVar, vrs))((vrsList, matchCase) => {
        val boundedVars = matchCase.progvrs_matchcaseprog(List[Xov]())
        val usedVars = matchCase.vrs_matchcasepat(List[Xov]())
        det_nrunion_eq(destrdifference_eq(usedVars, boundedVars), vrsList)
      })

    case AnyWhile(bxp, prog) =>
      prog.progvrs(bxp.vrs(vrs))

    case loop : Loop =>
      loop.prog.progvrs(loop.cxp.vrs(vrs))

    // Calls still use apl.vrs here, so every argument expression counts in full.
    case Call(_, apl) =>
      apl.vrs(vrs)

    case Bcall(_, apl, cxp) =>
      apl.vrs(cxp.vrs(vrs))

    case AnyLet(vdl, prog) =>
      val vvs = adjoinmap((x: Vdecl, v: List[Xov]) => x.vrs_vdeclvar(v), vdl, Nil)
      val vts = adjoinmap((x: Vdecl, v: List[Xov]) => x.vrs_vdeclterm(v), vdl, vrs)
      det_nrunion_eq(destrdifference_eq(prog.progvrs(Nil), vvs), vts)

    case Skip | Abort =>
      vrs

    case AnyChoose(_, simplebxp, prog, prog2) =>
      det_nrunion_eq(
        destrdifference_eq(simplebxp.vrs(prog.progvrs(Nil)),
          adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), choosevl, Nil)),
        prog2.progvrs(vrs))

    case Forall(_, simplebxp, prog, _) =>
      det_nrunion_eq(
        destrdifference_eq(simplebxp.vrs(prog.progvrs(Nil)),
          adjoinmap((x: Xov, v: List[Xov]) => x.vrs(v), forallvl, Nil)),
        vrs)

    case Pblocked => vrs

    case UnaryProg(prog) =>
      prog.progvrs(vrs)

    case par : IntPar =>
      par.prog2.progvrs(par.lbl2.vrs(par.prog1.progvrs(par.lbl1.vrs(vrs))))

    case Await(simplebxp) =>
      simplebxp.vrs(vrs)

    case Atomic(_, simplebxp, prog) =>
      prog.progvrs(simplebxp.vrs(vrs))

    case Exprprog(fma) =>
      fma.vrs(vrs)

    case Precall(_, apl) =>
      apl.vrs(vrs)

    // Unlike vrs, assertion variables are left out; without a program the list comes back
    // unchanged.
    case annotated : Annotated => annotated.optProg match {
      case Some(p) => p.progvrs(vrs)
      case None => vrs
    }

    case labeled : Labeled3 => labeled.optProg match {
      case Some(p) => p.progvrs(vrs)
      case None => vrs
    }

    case rp : ReturnProg =>
      rp.returnexpr match {
        case None => vrs
        case Some(e) => e.vrs(vrs)
      }

    case asg : ReturnAsg =>
      val optXov = asg.optXov
      if (optXov.isEmpty) asg.body.progvrs(vrs)
      else asg.body.progvrs(adjoin_eq(optXov.get, vrs))
  }

}
