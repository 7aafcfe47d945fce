/*
 * Gives program-level applications mvtize and term collection by recursing into the applied
 * function and the argument list with the same arguments.
 */
package kiv.expr

import kiv.mvmatch.{PatPAp, PatPExpr, PatProg, Termmv}
import kiv.prog.Prog
import kiv.util.{Primitive, Typeerror}

trait VariablesPAp { this: PAp =>
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr =
    new PatPAp(pfct.mvtize_h_pexpr(ali), ptermlist.map(_.mvtize_h_pexpr(ali)))

  /**
   * A PAp cannot become a PatProg, so this raises Typeerror.
   */
  def mvtize_tlprog_h(ali: List[(Xov, Termmv)]): PatProg =
    throw Typeerror("mvtize_tlprog_h called with PAp")

  /**
   * Negation uses only the first argument, and the four binary connectives use the first two. An
   * operator applied to exactly three arguments is treated as if-then-else, so both branches are
   * dropped under elimrulep. Every other shape scans the function and all arguments.
   */
  def terms_of_tlpexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    if (pnegp) ptermlist.head.terms_of_tlpexpr(prg, elimrulep, elimheup)
    else if (pequivp || pimpp || pdisp || pconp)
      ptermlist.head.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
      ptermlist(1).terms_of_tlpexpr(prg, elimrulep, elimheup)
    else (pfct, ptermlist) match {
      case (InstOp(_, _), List(fma1, fma2, fma3)) =>
        fma1.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
          (if (elimrulep) Nil else fma2.terms_of_tlpexpr(prg, elimrulep, elimheup) ::: fma3.terms_of_tlpexpr(prg, elimrulep, elimheup))
      case _ =>
        Primitive.FlatMap((x: PExpr) => x.terms_of_tlpexpr(prg, elimrulep, elimheup))(pfct :: ptermlist)
    }
}
