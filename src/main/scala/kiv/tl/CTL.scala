package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import PropBasic.{Tlsfun, mkrfun, mkprims, req}

/**
 * The rules of the path quantifiers \A phi (on all paths) and \E phi (on some path).
 */
object CTL {

  /**
   * The parameters of the path quantifier lemmas of CalcDnfCnf: for the body phi, the flexible
   * variables vl0 of phi, new static variables vl for their current values and tau the
   * equations vl0 = vl (so the current state is kept across the change of path).
   */
  def param_ctl_pallex(state: Tlstate[Expr]): () => Tlstate[(Expr, (List[Xov], List[Xov]))] = {
    val phi = state.st_obj
    val vl0 = phi.free.filter(x => x.flexiblep())
    val vl = Variables.get_new_static_vars_if_needed(vl0, state.st_vars, phi.free ++ state.st_allvars, state.st_devinfo, true)
    val tau = FormulaFct.mk_conjunction(vl0.zip(vl).map { case (x, y) => mkeq(x, y) })
    () => state.setSt_obj((tau, (vl, vl0)))
  }

  private def body_of_pex(phi: Expr): Expr = phi match { case Pex(b) => b case _ => fail() }

  /** The congruence for the body of \E (the environment speaks about the current path only: dropped). */
  val ctl_pex_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_pex, List(0), body_of_pex, (_, _) => GlobalSig.true_op, (_, x) => Pex(x), false)

  def ctl_pex_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(ctl_pex_lem0)(f)

  /** \E false <-> false */
  def ctl_pex_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(body_of_pex(phi).falsep); GlobalSig.false_op }(state)

  /** \E (phi or psi) <-> \E phi or \E psi */
  def ctl_pex_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val b = body_of_pex(phi); req(b.disp); mkdis(Pex(b.fma1), Pex(b.fma2)) }(state)

  /** \E (ex vl. phi) <-> ex vl. \E phi, for static vl (their value does not depend on the path) */
  def ctl_pex_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => body_of_pex(phi) match {
      case Ex(vl, b) if vl.forall(x => !x.flexiblep()) => ExprConstrs.mkex(vl, Pex(b))
      case _ => fail() } }(state)
}
