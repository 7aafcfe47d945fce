package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs.{mkdia, mksdia}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail
import PropBasic.req

/**
 * The formulas of dynamic logic ([alpha] phi, <alpha> phi, <|alpha|> phi) inside temporal formulas.
 * A program of dynamic logic runs within the current state; its postcondition may be a temporal
 * formula. The split separates the program (a condition on the current state) from the
 * postcondition: new static variables x0 hold the final values of the variables x that alpha
 * assigns and phi mentions.
 *   <alpha> phi   <-> ex x0. <alpha> (x = x0) and phi(x0/x)
 *   [alpha] phi   <-> all x0. <alpha> (x = x0) -> phi(x0/x)
 *   <|alpha|> phi <-> <|alpha|> true and all x0. <alpha> (x = x0) -> phi(x0/x)
 * The split applies only when phi is no assertion (an assertion leaves the formula a condition on
 * the current state) and the formula has no exception specifications.
 */
object DL {

  private def mkall(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else ExprConstrs.mkall(vl, fma)
  private def mkex(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else ExprConstrs.mkex(vl, fma)

  private def split(state: Tlstate[Tlseq], mk: (PExpr, List[Xov], List[Xov], Expr, Expr) => Expr): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    phi match {
      case wp: WPFma =>
        val (prog, post) = (wp.prog, wp.fma)
        req(wp.exceptions.isEmpty && !post.assertionp)
        val xs = prog.asgvars.filter(x => post.free.contains(x))
        val x0s = Variables.get_new_static_vars_if_needed(xs, state.st_vars, phi.free ++ state.st_allvars, state.st_devinfo, true)
        val eqs = FormulaFct.mk_conjunction(xs.zip(x0s).map { case (x, x0) => mkeq(x, x0) })
        val post0 = if (xs.isEmpty) post else post.subst(xs, x0s, true, false)
        state.setSt_obj(Tlseq(env, mk(prog, xs, x0s, eqs, post0)))
      case _ => fail()
    }
  }

  /** [alpha] phi <-> all x0. <alpha> (x = x0) -> phi(x0/x) */
  def dl_box_split_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    req(state.st_obj.tlseq_expr.boxp)
    split(state, (prog, _, x0s, eqs, post0) => mkall(x0s, mkimp(mkdia(prog, eqs, Nil), post0)))
  }

  /** <alpha> phi <-> ex x0. <alpha> (x = x0) and phi(x0/x) */
  def dl_dia_split_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    req(state.st_obj.tlseq_expr.diap)
    split(state, (prog, _, x0s, eqs, post0) => mkex(x0s, mkcon(mkdia(prog, eqs, Nil), post0)))
  }

  /** <|alpha|> phi <-> <|alpha|> true and all x0. <alpha> (x = x0) -> phi(x0/x) */
  def dl_sdia_split_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    req(state.st_obj.tlseq_expr.sdiap)
    split(state, (prog, _, x0s, eqs, post0) =>
      mkcon(mksdia(prog, GlobalSig.true_op, Nil), mkall(x0s, mkimp(mkdia(prog, eqs, Nil), post0))))
  }
}
