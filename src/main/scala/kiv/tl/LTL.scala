package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail
import PropBasic.{mkrfun, req}
import Prop.{mktldnf, mktlcnf}

/**
 * The rules of the LTL operators: the unfoldings into the current state and the next one
 * (always with weak next, eventually and until with strong next, unless and sustains with weak
 * next), the next operators as atoms of the normal forms, and (ltl_lst_...) the operators in the
 * last state of an interval, where there is no next state (used by PrepareLastfma only: those are
 * equivalences under last).
 */
object LTL {

  private def neg(phi: Expr): Expr = StrategyFct.env_neg(phi)

  /** [] phi <-> phi and \W [] phi */
  def ltl_alw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case a @ Alw(phi) => mkcon(phi, Wnx(a)) case _ => fail() }(state)

  /** <> phi <-> phi or \X <> phi */
  def ltl_ev_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case e @ Ev(phi) => mkdis(phi, Snx(e)) case _ => fail() }(state)

  /** phi until psi <-> psi or phi and \X (phi until psi) */
  def ltl_untl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Until(phi, psi) => mkdis(psi, mkcon(phi, Snx(u))) case _ => fail() }(state)

  /** phi until psi <-> (psi or phi) and (psi or \X (phi until psi)) (conjunctive unfolding) */
  def ltl_untl_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Until(phi, psi) => mkcon(mkdis(psi, phi), mkdis(psi, Snx(u))) case _ => fail() }(state)

  /** phi unless psi <-> psi or phi and \W (phi unless psi) */
  def ltl_unls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Unless(phi, psi) => mkdis(psi, mkcon(phi, Wnx(u))) case _ => fail() }(state)

  /** phi unless psi <-> (psi or phi) and (psi or \W (phi unless psi)) (conjunctive unfolding) */
  def ltl_unls_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Unless(phi, psi) => mkcon(mkdis(psi, phi), mkdis(psi, Wnx(u))) case _ => fail() }(state)

  /** phi sustains psi <-> psi and (phi -> \W (phi sustains psi)) */
  def ltl_sus_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case s @ Sustains(phi, psi) => mkcon(psi, mkimp(phi, Wnx(s))) case _ => fail() }(state)

  /** phi sustains psi <-> psi and (not phi or \W (phi sustains psi)) (conjunctive unfolding) */
  def ltl_sus_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case s @ Sustains(phi, psi) => mkcon(psi, mkdis(neg(phi), Wnx(s))) case _ => fail() }(state)

  // ---------------------------------------------------------------------------------------------
  // next operators as atoms of the normal forms

  /** \W phi <-> tl-dnf(true, true, \W phi) */
  def ltl_wnx_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case w @ Wnx(_) => mktldnf(GlobalSig.true_op, GlobalSig.true_op, w) case _ => fail() }(state)

  /** \X phi <-> tl-dnf(true, true, \X phi) */
  def ltl_snx_dnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case s @ Snx(_) => mktldnf(GlobalSig.true_op, GlobalSig.true_op, s) case _ => fail() }(state)

  /** \W phi <-> tl-cnf(false, false, \W phi) */
  def ltl_wnx_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case w @ Wnx(_) => mktlcnf(GlobalSig.false_op, GlobalSig.false_op, w) case _ => fail() }(state)

  /** \X phi <-> tl-cnf(false, false, \X phi) */
  def ltl_snx_cnf_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case s @ Snx(_) => mktlcnf(GlobalSig.false_op, GlobalSig.false_op, s) case _ => fail() }(state)

  // ---------------------------------------------------------------------------------------------
  // in the last state

  /** last: [] phi <-> phi */
  def ltl_lst_alw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Alw(phi) => phi case _ => fail() }(state)

  /** last: <> phi <-> phi */
  def ltl_lst_ev_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Ev(phi) => phi case _ => fail() }(state)

  /** last: \X phi <-> false */
  def ltl_lst_snx_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Snx(_) => GlobalSig.false_op case _ => fail() }(state)

  /** last: \W phi <-> true */
  def ltl_lst_wnx_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Wnx(_) => GlobalSig.true_op case _ => fail() }(state)

  /** last: phi until psi <-> psi */
  def ltl_lst_untl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Until(_, psi) => psi case _ => fail() }(state)

  /** last: phi unless psi <-> psi or phi */
  def ltl_lst_unls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Unless(phi, psi) => mkdis(psi, phi) case _ => fail() }(state)

  /** last: phi sustains psi <-> psi */
  def ltl_lst_sus_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Sustains(_, psi) => psi case _ => fail() }(state)

  // ---------------------------------------------------------------------------------------------
  // special cases (tried before the general unfoldings by CalcDnfCnf and the Prepare objects)

  /** [] <> true <-> true; [] <> false <-> false */
  def ltl_alwev_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Alw(Ev(phi)) if phi.truep || phi.falsep => phi case _ => fail() }(state)

  /** [] <> phi <-> (phi or \X <> phi) and \W [] <> phi */
  def ltl_alwev_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case a @ Alw(e @ Ev(phi)) => mkcon(mkdis(phi, Snx(e)), Wnx(a)) case _ => fail() }(state)

  /** [] last <-> last; [] not last <-> false */
  def ltl_lt_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Alw(Laststep) => Laststep
             case Alw(phi) if phi.negp && phi.fma == Laststep => GlobalSig.false_op
             case _ => fail() }(state)

  /** [] true <-> true */
  def ltl_alw_pos_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Alw(phi) if phi.truep => phi case _ => fail() }(state)

  /** phi until true <-> true; phi until false <-> false */
  def ltl_until_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Until(_, psi) if psi.truep || psi.falsep => psi case _ => fail() }(state)

  /** true unless psi <-> true; false unless psi <-> psi */
  def ltl_unless_posneg_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Unless(phi, _) if phi.truep => phi
             case Unless(phi, psi) if phi.falsep => psi
             case _ => fail() }(state)

  /** phi unless true <-> true; phi unless false <-> [] phi */
  def ltl_unless_posneg_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Unless(_, psi) if psi.truep => psi
             case Unless(phi, psi) if psi.falsep => Alw(phi)
             case _ => fail() }(state)

  /**
   * Rely-guarantee form of unless (the guarantee phi holds until, after it, chi holds):
   * phi unless (phi and chi) <-> phi and (chi or \W (phi unless (phi and chi)))
   */
  def ltl_relyguar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Unless(phi, psi) if psi.conp && psi.fma1 == phi => mkcon(phi, mkdis(psi.fma2, Wnx(u)))
             case _ => fail() }(state)

  /** phi unless (chi and phi) <-> phi and (chi or \W (phi unless (chi and phi))) */
  def ltl_relyguar2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Unless(phi, psi) if psi.conp && psi.fma2 == phi => mkcon(phi, mkdis(psi.fma1, Wnx(u)))
             case _ => fail() }(state)

  // ---------------------------------------------------------------------------------------------
  // unless with a length formula (last or not last: whether the interval ends now) as first argument

  /**
   * not last unless psi <-> psi or \X (not last unless psi): a state that is not the last one has
   * a next state, so not last and \W chi is \X chi.
   */
  def ltl_lgth_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case u @ Unless(phi, psi) if phi.negp && phi.fma == Laststep => mkdis(psi, Snx(u))
             case _ => fail() }(state)

  /** last unless psi <-> psi or last: in the last state \W chi holds, and else last is false. */
  def ltl_lgth_last_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Unless(Laststep, psi) => mkdis(psi, Laststep) case _ => fail() }(state)

  /** last unless psi <-> psi or last (a disjunction is already a clause of the conjunctive form). */
  def ltl_lgth_last_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { case Unless(Laststep, psi) => mkdis(psi, Laststep) case _ => fail() }(state)
}
