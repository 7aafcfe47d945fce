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

  // ---------------------------------------------------------------------------------------------
  // the prefix formula tlprefix(phi, psi): phi holds on the interval up to (and including) the
  // first state where psi holds, or on the whole interval if psi never holds (psi a state formula)

  /** The parts phi and psi of tlprefix(phi, psi). */
  private def prfx_parts(phi: Expr): (Expr, Expr) = phi match {
    case Tlprefix(fma, test) => (fma, test)
    case _ => fail()
  }

  /** The congruence for the first argument of a prefix formula (it starts now: the environment is kept). */
  val itl_prfx_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_tlprefix, List(0), phi => prfx_parts(phi)._1, (env, _) => env,
      (phi, x) => Tlprefix(x, prfx_parts(phi)._2), false)

  def itl_prfx_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(itl_prfx_lem0)(f)

  /** tlprefix(false, psi) <-> false */
  def itl_prfx_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(prfx_parts(phi)._1.falsep); GlobalSig.false_op }(state)

  /** tlprefix(phi1 or phi2, psi) <-> tlprefix(phi1, psi) or tlprefix(phi2, psi) */
  def itl_prfx_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (fma, test) = prfx_parts(phi); req(fma.disp)
             mkdis(Tlprefix(fma.fma1, test), Tlprefix(fma.fma2, test)) }(state)

  /** tlprefix(ex xs. phi, psi) <-> ex xs. tlprefix(phi, psi), where xs are not free in psi */
  def itl_prfx_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (fma, test) = prfx_parts(phi)
             fma match {
               case Ex(xs, body) =>
                 req(!xs.exists(x => test.free.contains(x)))
                 ExprConstrs.mkex(xs, Tlprefix(body, test))
               case _ => fail()
             } }(state)

  /** The parts of tlprefix(tl-dnf(tau, blck, nx), psi): tau, blck, nx and psi. */
  private def prfx_atom(phi: Expr): (Expr, Expr, Expr, Expr) = {
    val (fma, test) = prfx_parts(phi)
    req(Prop.tldnfp(fma))
    val List(tau, blck, nx) = fma.termlist
    (tau, blck, nx, test)
  }

  /** The prefix ends now (psi holds): the step conditions hold in the last state of the prefix. */
  private def prfx_ends(tau: Expr, blck: Expr, test: Expr): Expr =
    mkcon(test, mkcon(RGbasic.param_last_tau(tau), RGbasic.param_last_blck(blck)))

  /**
   * tlprefix(tl-dnf(tau, blck, last), psi) <->
   * (psi and tau0 and blck0) or (not psi and tl-dnf(tau, blck, last))
   */
  def itl_prfx_last_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi); req(nx == Laststep)
             mkdis(prfx_ends(tau, blck, test), mkcon(mkneg(test), mktldnf(tau, blck, Laststep))) }(state)

  /** not psi: tlprefix(tl-dnf(tau, blck, last), psi) <-> tl-dnf(tau, blck, last) */
  def itl_prfx_last_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, _) = prfx_atom(phi); req(nx == Laststep)
             mktldnf(tau, blck, Laststep) }(state)

  /** not psi and not last: tlprefix(tl-dnf(tau, blck, last), psi) <-> false */
  def itl_prfx_last_h_notpsinotlast_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (_, _, nx, _) = prfx_atom(phi); req(nx == Laststep)
             GlobalSig.false_op }(state)

  /**
   * tlprefix(tl-dnf(tau, blck, \X phi), psi) <-> not psi and tl-dnf(tau, blck, \X tlprefix(phi, psi))
   * (when psi holds the prefix has one state, where \X phi is false)
   */
  def itl_prfx_step_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi)
             nx match {
               case Snx(fma) => mkcon(mkneg(test), mktldnf(tau, blck, Snx(Tlprefix(fma, test))))
               case _ => fail()
             } }(state)

  /** not psi: tlprefix(tl-dnf(tau, blck, \X phi), psi) <-> tl-dnf(tau, blck, \X tlprefix(phi, psi)) */
  def itl_prfx_step_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi)
             nx match {
               case Snx(fma) => mktldnf(tau, blck, Snx(Tlprefix(fma, test)))
               case _ => fail()
             } }(state)

  /**
   * tlprefix(tl-dnf(tau, blck, \W phi), psi) <->
   * (psi and tau0 and blck0) or (not psi and tl-dnf(tau, blck, \W tlprefix(phi, psi)))
   */
  def itl_prfx_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi)
             nx match {
               case Wnx(fma) => mkdis(prfx_ends(tau, blck, test), mkcon(mkneg(test), mktldnf(tau, blck, Wnx(Tlprefix(fma, test)))))
               case _ => fail()
             } }(state)

  /** not psi: tlprefix(tl-dnf(tau, blck, \W phi), psi) <-> tl-dnf(tau, blck, \W tlprefix(phi, psi)) */
  def itl_prfx_wstep_h_notpsi_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi)
             nx match {
               case Wnx(fma) => mktldnf(tau, blck, Wnx(Tlprefix(fma, test)))
               case _ => fail()
             } }(state)

  /** not psi and not last: tlprefix(tl-dnf(tau, blck, \W phi), psi) <-> tl-dnf(tau, blck, \X tlprefix(phi, psi)) */
  def itl_prfx_wstep_h_notpsinotlast_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (tau, blck, nx, test) = prfx_atom(phi)
             nx match {
               case Wnx(fma) => mktldnf(tau, blck, Snx(Tlprefix(fma, test)))
               case _ => fail()
             } }(state)

  /**
   * tlprefix(phi, psi) <-> ite(psi, [: | [PL phi and last]; [PL true]], tlprefix(phi, psi)):
   * when psi holds the prefix is the current state alone.
   */
  def itl_prfx_to_ite_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val (fma, test) = prfx_parts(phi)
             mkite(test,
                   ExprConstrs.mkvarprogexpr(Nil, mkcomp(mkexprprog(mkcon(fma, Laststep)), mkexprprog(GlobalSig.true_op))),
                   phi) }(state)

  /** last: tlprefix(phi, psi) <-> phi (the interval has one state) */
  def itl_tlprefix_lst_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => prfx_parts(phi)._1 }(state)
}
