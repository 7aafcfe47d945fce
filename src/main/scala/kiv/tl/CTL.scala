package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.expr.ExprConstrs.{mkprime, mkdprime}
import kiv.util.{Hashval, Primitive}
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

  // ---------------------------------------------------------------------------------------------
  // \E of a normal-form atom tl-dnf(tau, blck, nx) (the last cases of CalcDnfCnf.ctl_pex_calc_step_fun)

  /** The parts tau, blck, nx of \E tl-dnf(tau, blck, nx). */
  private def pex_atom(phi: Expr): (Expr, Expr, Expr) = phi match {
    case Pex(b) if Prop.tldnfp(b) => val List(tau, blck, nx) = b.termlist; (tau, blck, nx)
    case _ => fail()
  }

  /** The path that ends now: tau0 and blck0 (tau, blck in the last state). */
  private def pex_last(tau: Expr, blck: Expr): Expr =
    FormulaFct.mk_t_f_con(RGbasic.param_last_tau(tau), RGbasic.param_last_blck(blck))

  /**
   * A path whose first step satisfies tau and blck and that goes on with phi: new static
   * variables vl1 for the values x' after the program step and vl2 for the values x'' of the next
   * state,
   *   ex vl1, vl2. tau(vl1/x', vl2/x'') and blck(some value of blocked)
   *                and \E ex vl0. vl0 = vl2 and phi
   * where vl0 are the flexible variables of the next state (x'' of tau and the free flexible
   * variables of phi): as in the pex lemmas, \E of a formula whose flexible variables are bound to
   * static values is a static condition (here on the next state). The result is a state formula
   * and the new static variables are added to the variables of the state.
   */
  private def pex_step(state: Tlstate[Tlseq], tau: Expr, blck: Expr, phi: Expr): (Expr, List[Xov]) = {
    val xs1 = tau.primedvars
    val dps = tau.dprimedvars
    val xs2 = Primitive.detunion_eq(dps, phi.free.filter(x => x.flexiblep()))
    val forbs = tau.free ++ blck.free ++ phi.free ++ state.st_allvars
    val vl1 = Variables.get_new_static_vars_if_needed(xs1, state.st_vars, forbs, state.st_devinfo, true)
    val vl2 = Variables.get_new_static_vars_if_needed(xs2, state.st_vars, vl1 ++ forbs, state.st_devinfo, true)
    val theta: List[(Expr, Expr)] =
      xs1.zip(vl1).map { case (x, v) => (mkprime(x), v: Expr) } ::: xs2.zip(vl2).filter(p => dps.contains(p._1)).map { case (x, v) => (mkdprime(x), v: Expr) }
    val tau1 = tau.mapping_apply_expr(theta)
    val blckt = blck.mapping_apply_expr(List((Blocked, GlobalSig.true_op)))
    val blckf = blck.mapping_apply_expr(List((Blocked, GlobalSig.false_op)))
    val blck1 = if (blckt == blckf) blckt else FormulaFct.mk_t_f_dis(blckt, blckf)
    val next =
      if (xs2.isEmpty) Pex(phi)
      else Pex(ExprConstrs.mkex(xs2, FormulaFct.mk_t_f_con(FormulaFct.mk_conjunction(xs2.zip(vl2).map { case (x, v) => mkeq(x, v) }), phi)))
    val body = FormulaFct.mk_t_f_conjunction(List(tau1, blck1, next))
    val newvars = vl1 ++ vl2
    (if (newvars.isEmpty) body else ExprConstrs.mkex(newvars, body), newvars)
  }

  private def with_vars(state: Tlstate[Tlseq], env: Expr, phi: Expr, newvars: List[Xov]): Tlstate[Tlseq] =
    state.setSt_obj(Tlseq(env, phi))
      .setSt_vars(Primitive.detunion_eq(state.st_vars, newvars))
      .setSt_allvars(Primitive.detunion_eq(state.st_allvars, newvars))

  /** \E tl-dnf(tau, blck, last) <-> tau0 and blck0 */
  def ctl_pex_lst_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx) = pex_atom(phi); req(nx == Laststep); pex_last(tau, blck) }(state)

  /** \E tl-dnf(tau, blck, \X phi) <-> ex vl1, vl2. tau(vl1/x', vl2/x'') and blck and \E ex vl0. vl0 = vl2 and phi */
  def ctl_pex_stp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val (tau, blck, nx) = pex_atom(phi)
    nx match {
      case Snx(psi) => val (res, newvars) = pex_step(state, tau, blck, psi); with_vars(state, env, res, newvars)
      case _ => fail()
    }
  }

  /** \E tl-dnf(tau, blck, \W phi) <-> \E tl-dnf(tau, blck, last) or \E tl-dnf(tau, blck, \X phi) (\W phi = last or \X phi) */
  def ctl_pex_wstp_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val (tau, blck, nx) = pex_atom(phi)
    nx match {
      case Wnx(psi) =>
        val (res, newvars) = pex_step(state, tau, blck, psi)
        with_vars(state, env, FormulaFct.mk_t_f_dis(pex_last(tau, blck), res), newvars)
      case _ => fail()
    }
  }
}
