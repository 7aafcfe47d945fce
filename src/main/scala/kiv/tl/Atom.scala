package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.util.Hashval
import kiv.util.Basicfuns.fail
import PropBasic.{mkrfun, req}
import Prop.{mktldnf, mktlcnf, tldnfp, tlcnfp}

/**
 * The atoms of the normal forms. A step formula tau (a predicate logic formula over x, x' and
 * x'', without temporal operators or programs) is the atom tl-dnf(tau, true, \W true) of a
 * disjunctive and tl-cnf(tau, false, \X false) of a conjunctive normal form; blocked is the
 * blocked part of an atom; an atom of the other normal form is split into its three parts.
 */
object Atom {

  private val wtrue: Expr = Wnx(GlobalSig.true_op)
  private val sfalse: Expr = Snx(GlobalSig.false_op)

  /** A step formula: predicate logic, not blocked, not an atom of a normal form. */
  def taup(phi: Expr): Boolean =
    phi != Blocked && phi != Laststep && !tldnfp(phi) && !tlcnfp(phi) && phi.plfmap

  /** tau <-> tl-dnf(tau, true, \W true) */
  def atom_tau_calc_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(taup(phi)); mktldnf(phi, GlobalSig.true_op, wtrue) }(state)

  /** tau <-> tl-cnf(tau, false, \X false) */
  def atom_tau_calc_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(taup(phi)); mktlcnf(phi, GlobalSig.false_op, sfalse) }(state)

  /** Applies (unchanged) only to a step formula. */
  def atom_tau_condp_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    if (taup(state.st_obj.tlseq_expr)) state else fail()

  /** blocked <-> tl-dnf(true, blocked, \W true) */
  def atom_blocked_calc_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Blocked); mktldnf(GlobalSig.true_op, Blocked, wtrue) }(state)

  /** blocked <-> tl-cnf(false, blocked, \X false) */
  def atom_blocked_calc_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi == Blocked); mktlcnf(GlobalSig.false_op, Blocked, sfalse) }(state)

  val atom_calc_dnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_blocked, atom_blocked_calc_dnf_fun _))

  val atom_calc_cnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((Hashval.hashval_blocked, atom_blocked_calc_cnf_fun _))

  // ---------------------------------------------------------------------------------------------
  // atoms that are already normal, or of the other normal form

  /** A tl-dnf atom is in disjunctive normal form. */
  def norm_dnf_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    if (tldnfp(state.st_obj.tlseq_expr)) state else fail()

  /** A tl-cnf atom is in conjunctive normal form. */
  def norm_cnf_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    if (tlcnfp(state.st_obj.tlseq_expr)) state else fail()

  /** tl-cnf(tau, blck, nx) <-> tl-dnf(tau, true, \W true) or tl-dnf(true, blck, \W true) or tl-dnf(true, true, nx) */
  def norm_cnf_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(tlcnfp(phi)); val List(tau, blck, nx) = phi.termlist
             mkdis(mktldnf(tau, GlobalSig.true_op, wtrue),
                   mkdis(mktldnf(GlobalSig.true_op, blck, wtrue), mktldnf(GlobalSig.true_op, GlobalSig.true_op, nx))) }(state)

  /** tl-dnf(tau, blck, nx) <-> tl-cnf(tau, false, \X false) and tl-cnf(false, blck, \X false) and tl-cnf(false, false, nx) */
  def norm_dnf_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(tldnfp(phi)); val List(tau, blck, nx) = phi.termlist
             mkcon(mktlcnf(tau, GlobalSig.false_op, sfalse),
                   mkcon(mktlcnf(GlobalSig.false_op, blck, sfalse), mktlcnf(GlobalSig.false_op, GlobalSig.false_op, nx))) }(state)

  private val hashval_tldnf = new Hashval(GlobalSig.tl_dnf_rop.opsym.name)
  private val hashval_tlcnf = new Hashval(GlobalSig.tl_cnf_rop.opsym.name)

  val norm_calc_dnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((hashval_tldnf, norm_dnf_dnf_fun _), (hashval_tlcnf, norm_cnf_dnf_fun _))

  val norm_calc_cnf_funs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])] =
    List((hashval_tlcnf, norm_cnf_cnf_fun _), (hashval_tldnf, norm_dnf_cnf_fun _))

  /** An atom that is false: its step formula or blocked part is false, or its next form is \X false. */
  def false_atomp(phi: Expr): Boolean =
    tldnfp(phi) && (phi.termlist.head.falsep || phi.termlist(1).falsep ||
      (phi.termlist(2) match { case Snx(f) => f.falsep case _ => false }))

  /** Drops the false atoms of a disjunctive normal form (false if none is left); fails if there is none to drop. */
  def norm_dnf_simp_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi =>
      val ds = phi.split_disjunction
      req(ds.exists(false_atomp))
      FormulaFct.mk_disjunction(ds.filterNot(false_atomp))
    }(state)
}
