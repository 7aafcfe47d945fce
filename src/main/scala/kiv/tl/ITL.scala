package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.prog.{Comp, Exprprog}
import kiv.prog.ProgConstrs.{mkcomp, mkexprprog}
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import PropBasic.{Tlsfun, mkrfun, mkprims, req, env_bind}
import Prop.{mktldnf, mktlcnf}

/**
 * The rules of interval temporal logic: last as an atom of the normal forms, and the chop of a
 * formula program with a program, [: vl | [PL phi]; beta] (phi holds on a first part of the
 * interval, beta on the rest).
 */
object ITL {

  /** last <-> tl-dnf(true, true, last) */
  def itl_lst_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Laststep); mktldnf(GlobalSig.true_op, GlobalSig.true_op, Laststep) }(state)

  /** last <-> tl-cnf(false, false, last) */
  def itl_lst_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Laststep); mktlcnf(GlobalSig.false_op, GlobalSig.false_op, Laststep) }(state)

  /** The parts of [: vl | [PL phi]; beta]: vl, phi and beta. */
  def comp_parts(phi: Expr): (List[Xov], Expr, PExpr) = phi match {
    case Varprogexpr(vl, Comp(Exprprog(fma), beta)) => (vl, fma, beta)
    case _ => fail()
  }

  /** The congruence for the formula of the first part (the environment is kept if it does not mention vl). */
  val itl_comp_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_vl_comp, Nil, phi => comp_parts(phi)._2,
      (env, phi) => env_bind(env, comp_parts(phi)._1),
      { (phi, x) => val (vl, _, beta) = comp_parts(phi); ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(x), beta)) },
      false)

  def itl_comp_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(itl_comp_lem0)(f)

  /** [: vl | [PL false]; beta] <-> false */
  def itl_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(comp_parts(phi)._2.falsep); GlobalSig.false_op }(state)

  /** [: vl | [PL phi1 or phi2]; beta] <-> [: vl | [PL phi1]; beta] or [: vl | [PL phi2]; beta] */
  def itl_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, fma, beta) = comp_parts(phi); req(fma.disp)
             mkdis(ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(fma.fma1), beta)),
                   ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(fma.fma2), beta))) }(state)

  /**
   * [: vl | [PL ex xs. phi]; beta] <-> ex xs. [: vl | [PL phi]; beta], where xs are neither in vl
   * nor free in beta (a witness on the first part extends to the whole interval).
   */
  def itl_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, fma, beta) = comp_parts(phi)
             fma match {
               case Ex(xs, body) =>
                 val restfree = ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(GlobalSig.true_op), beta)).free
                 req(!xs.exists(x => vl.contains(x) || restfree.contains(x)))
                 ExprConstrs.mkex(xs, ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(body), beta)))
               case _ => fail()
             } }(state)
  // ---------------------------------------------------------------------------------------------
  // the first part of a chop in normal form: [: vl | [PL tl-dnf(tau, blck, nx)]; beta]

  private def comp_atom(phi: Expr): (List[Xov], Expr, Expr, Expr, PExpr) = {
    val (vl, fma, beta) = comp_parts(phi)
    req(Prop.tldnfp(fma))
    val List(tau, blck, nx) = fma.termlist
    (vl, tau, blck, nx, beta)
  }

  /** The chop whose first part ends now: the step conditions hold in the last state, then beta starts. */
  private def comp_last(vl: List[Xov], tau: Expr, blck: Expr, beta: PExpr): Expr =
    mkcon(RGbasic.param_last_tau(tau), mkcon(RGbasic.param_last_blck(blck), ExprConstrs.mkvarprogexpr(vl, beta)))

  /** [: vl | [PL tl-dnf(tau, blck, last)]; beta] <-> tau0 and blck0 and [: vl | beta] (tau0, blck0 in the last state) */
  def itl_comp_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, tau, blck, nx, beta) = comp_atom(phi); req(nx == Laststep)
             comp_last(vl, tau, blck, beta) }(state)

  /** [: vl | [PL tl-dnf(tau, blck, \X phi)]; beta] <-> tl-dnf(tau, blck, \X [: vl | [PL phi]; beta]) */
  def itl_comp_step_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, tau, blck, nx, beta) = comp_atom(phi)
             nx match {
               case Snx(psi) if psi != Laststep => mktldnf(tau, blck, Snx(ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(psi), beta))))
               case _ => fail()
             } }(state)

  /**
   * [: vl | [PL tl-dnf(tau, blck, \X last)]; beta] <-> tl-dnf(tau, blck, \X [: vl | beta]): the
   * first part takes exactly one step (its last state is the next one, where beta starts).
   */
  def itl_comp_step_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, tau, blck, nx, beta) = comp_atom(phi); req(nx == Snx(Laststep))
             mktldnf(tau, blck, Snx(ExprConstrs.mkvarprogexpr(vl, beta))) }(state)

  /**
   * [: vl | [PL tl-dnf(tau, blck, \W phi)]; beta] <-> (the first part ends now) or
   * tl-dnf(tau, blck, \X [: vl | [PL phi]; beta]) (\W phi = last or \X phi)
   */
  def itl_comp_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (vl, tau, blck, nx, beta) = comp_atom(phi)
             nx match {
               case Wnx(psi) =>
                 mkdis(comp_last(vl, tau, blck, beta),
                       mktldnf(tau, blck, Snx(ExprConstrs.mkvarprogexpr(vl, mkcomp(mkexprprog(psi), beta)))))
               case _ => fail()
             } }(state)
  /** [: vl | [PL [: vl | alpha]]] <-> [: vl | alpha] (a program formula over the frame, used as program, is that program) */
  def itl_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun {
      case Varprogexpr(vl, Exprprog(Varprogexpr(vl2, alpha))) if vl == vl2 => ExprConstrs.mkvarprogexpr(vl, alpha)
      case _ => fail()
    }(state)

  /** [: vl | [PL [: vl | [PL phi]]]] <-> [: vl | [PL phi]] (a formula used as program, as formula and again as program) */
  def itl_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun {
      case Varprogexpr(vl, Exprprog(Varprogexpr(vl2, ep @ Exprprog(_)))) if vl == vl2 => ExprConstrs.mkvarprogexpr(vl, ep)
      case _ => fail()
    }(state)
}
