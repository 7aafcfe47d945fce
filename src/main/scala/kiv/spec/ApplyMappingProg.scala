/*
 * Maps a program under a signature map in one of two modes, simple or general, and keeps that mode
 * in every nested program, formula, argument list and assertion. Both public entry points forward
 * to one private recursion that dispatches on the form of the program. Mapped declarations of
 * fresh variables are gathered into a let around the rebuilt program with mk_t_f_let. In general
 * mode a mapped argument list may also yield a program, which mkcompoundb1 puts in front of the
 * call. Counters, patterns, matched variables and returned variables must keep exactly one image,
 * or a Typeerror is thrown.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.Type._
import kiv.prog._
import kiv.util.Typeerror

trait ApplyMappingProg { this: Prog =>

  /**
   * Maps a program with a simple signature map: every part is mapped simply. Assignments, local
   * declarations and calls whose mapped values must be detupled get the declarations of the fresh
   * tuple variables in a let around them.
   */
  def ap_simplehmap_prog(hmap : Sigmap) : PExpr = ap_hmap_prog_h(hmap, true)

  /**
   * Maps a program with the general signature map, in which operations may be implemented by
   * procedures: the programs computing mapped parameters run before the call that uses them.
   */
  def ap_hmap_prog(hmap : Sigmap) : PExpr = ap_hmap_prog_h(hmap, false)

  private def ap_hmap_prog_h(hmap : Sigmap, simplep : Boolean) : PExpr = {
    // pe, fma and assertion pick the method by simplep, so each nested part is mapped in the same
    // mode as its parent.
    def pe(p : PExpr) : PExpr = if (simplep) p.ap_simplehmap_pexpr(hmap) else p.ap_hmap_pexpr(hmap)
    def optpe(op : Option[PExpr]) : Option[PExpr] = op.map(pe)
    def fma(e : Expr) : Expr = if (simplep) e.ap_simplehmap_fma(hmap) else e.ap_hmap_fma(hmap)
    // A term that must stay one term (a counter, a pattern).
    def term(e : Expr) : Expr = e.ap_simplehmap(hmap) match {
      // Only a single image is accepted. A counter whose sort maps to two sorts yields a list of
      // two terms, and the message reports "2 terms".
      case List(t) => t
      case ts => throw Typeerror(List("Mapping " + e + " in a program gives " + ts.length + " terms instead of one"))
    }
    def xov(x : Xov) : Xov = x.ap_hmap_xov(hmap) match {
      case List(y) => y
      case ys => throw Typeerror(List("Mapping variable " + x + " in a program gives " + ys.length + " variables instead of one"))
    }
    // Bound variables are flattened, so a variable mapped to two variables gives two bound
    // variables.
    def vl(xs : List[Xov]) : List[Xov] = xs.flatMap(_.ap_hmap_xov(hmap))
    // Both modes return the same triple shape. The simple mode never produces a program to run
    // first, so it returns None.
    def apl(a : Apl) : (Option[PExpr], List[Vardecl], Apl) =
      if (simplep) { val (vds, sapl) = a.ap_simplehmap(hmap); (None, vds, sapl) }
      else a.ap_hmap(hmap)
    def assertion(a : Assertion) : Assertion = if (simplep) a.ap_simplehmap(hmap) else a.ap_hmap(hmap)

    this match {
      case Parasg1(asgs) =>
        // Each mapped assignment yields (declarations, assignments). All declarations go into one
        // let around a single parallel assignment of all the images.
        val mapped = asgs.map(a => if (simplep) a.ap_simplehmap(hmap) else a.ap_hmap(hmap))
        mk_t_f_let(mapped.flatMap(_._1), Parasg1(mapped.flatMap(_._2)))
      case bp : BinaryProg => bp.BinaryProg(pe(bp.prog1), pe(bp.prog2))
      case up : UnaryProg => up.UnaryProg(pe(up.prog))
      case ai : AnyIf => ai.AnyIf(pe(ai.bxp), pe(ai.prog1), optpe(ai.optprog2))
      case aw : AnyWhile => aw.AnyWhile(pe(aw.bxp), pe(aw.prog))
      case al : AnyLet =>
        // The fresh declarations are placed outside the rebuilt let, so its own declarations and
        // body can use them.
        val mapped = al.vdl.map(vd => if (simplep) vd.ap_simplehmap(hmap) else vd.ap_hmap(hmap))
        mk_t_f_let(mapped.flatMap(_._1), al.AnyLet(mapped.flatMap(_._2), pe(al.prog)))
      case ac : AnyChoose => ac.AnyChoose(vl(ac.choosevl), fma(ac.simplebxp), pe(ac.prog), pe(ac.prog2))
      case Loop(prog, cxp) => Loop(pe(prog), term(cxp))
      case Forall(forallvl, simplebxp, prog, optrgfair) => Forall(vl(forallvl), fma(simplebxp), pe(prog), optrgfair)
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        IntPar(fma(lbl1), pe(prog1), fma(lbl2), pe(prog2), fair, precedence)
      case Await(simplebxp) => Await(fma(simplebxp))
      case Atomic(movertype, simplebxp, prog) => Atomic(movertype, fma(simplebxp), pe(prog))
      case Call(proc, a) =>
        // The optional program runs before the call, and the let encloses both, so the fresh
        // variables scope over the computation and the call.
        val (optprog, vds, sapl) = apl(a)
        mk_t_f_let(vds, mkcompoundb1(optprog, Call(proc.ap_hmap(hmap), sapl)))
      case Bcall(proc, a, cxp) =>
        val (optprog, vds, sapl) = apl(a)
        mk_t_f_let(vds, mkcompoundb1(optprog, Bcall(proc.ap_hmap(hmap), sapl, term(cxp))))
      case Precall(procsym, a) =>
        val (optprog, vds, sapl) = apl(a)
        // The procedure symbol of a precall is kept and only its arguments are mapped.
        mk_t_f_let(vds, mkcompoundb1(optprog, Precall(procsym, sapl)))
      case TryCatch(prog, handlers) =>
        TryCatch(pe(prog), handlers.map {
          // Exception operations of handlers are mapped as partial operations.
          case OpHandler(op, hprog) => OpHandler(op.ap_hmap_partialop(hmap), pe(hprog))
          case DefaultHandler(hprog) => DefaultHandler(pe(hprog))
        })
      case MatchProg(matchVar, matchCases) =>
        MatchProg(xov(matchVar), matchCases.map(mc => MatchCase(term(mc.matchPat), pe(mc.prog))))
      // The type maps to a list of types, and mktupty joins that list into one type.
      case Throw0(op, ty) => Throw0(op.ap_hmap_partialop(hmap), mktupty(ty.ap_hmap(hmap.sortmap)))
      case Exprprog(f) => Exprprog(fma(f))
      case ReturnProg(returnlabel, returnexpr) => ReturnProg(returnlabel, optpe(returnexpr))
      case ReturnAsg(optXov, body) => ReturnAsg(optXov.map(xov), pe(body))
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        Annotated(optlabel, optaction.map(fma), assertionlist.map(assertion), optpe(optProg))
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        Labeled3(label, proc.ap_hmap(hmap), optaction.map(fma), substlist, optpe(optProg))
      // Skip, Abort and Pblocked contain nothing to map.
      case _ => this
    }
  }
}
