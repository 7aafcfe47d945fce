package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.fail
import kiv.util.Hashval
import PropBasic.{Tlsfun, mkrfun, mkprims, req, env_add, arg, setarg, withequiv, noenv}

/**
 * The propositional rules on the atoms of the normal forms. A disjunct of a disjunctive normal
 * form is tl-dnf(tau, blck, nx) = tau and blck and nx, a conjunct of a conjunctive normal form is
 * tl-cnf(tau, blck, nx) = tau or blck or nx, where tau is a step formula (over x, x', x''), blck
 * the blocked condition and nx a "next form": last, strong next \X phi or weak next \W phi
 * (\W phi = last or \X phi, not last = \X true, false = \X false, true = \W true).
 */
object Prop {

  def tldnfp(phi: Expr): Boolean = phi match {
    case Ap(InstOp(op, _), List(_, _, _)) => op == GlobalSig.tl_dnf_rop
    case _ => false
  }
  def tlcnfp(phi: Expr): Boolean = phi match {
    case Ap(InstOp(op, _), List(_, _, _)) => op == GlobalSig.tl_cnf_rop
    case _ => false
  }
  def mktldnf(tau: Expr, blck: Expr, nx: Expr): Expr = ExprConstrs.mkap(GlobalSig.tl_dnf_op, List(tau, blck, nx))
  def mktlcnf(tau: Expr, blck: Expr, nx: Expr): Expr = ExprConstrs.mkap(GlobalSig.tl_cnf_op, List(tau, blck, nx))

  /** The kind of a next form: 'l' last, 's' strong next, 't' weak next. */
  def nxkind(nx: Expr): Char = nx match {
    case Laststep => 'l'
    case Snx(_) => 's'
    case Wnx(_) => 't'
    case _ => fail()
  }

  private def simpcon(a: Expr, b: Expr): Expr = if (a.truep) b else if (b.truep) a else mkcon(a, b)
  private def simpdis(a: Expr, b: Expr): Expr = if (a.falsep) b else if (b.falsep) a else mkdis(a, b)
  private def neg(a: Expr): Expr = StrategyFct.env_neg(a)

  /** The next form of the negation of a next form. */
  def nx_neg(nx: Expr): Expr = nx match {
    case Laststep => Snx(GlobalSig.true_op)
    case Snx(phi) => Wnx(neg(phi))
    case Wnx(phi) => Snx(neg(phi))
    case _ => fail()
  }

  /** The next form of the conjunction of two next forms. */
  def nx_con(nx1: Expr, nx2: Expr): Expr = (nx1, nx2) match {
    case (Laststep, Laststep) => Laststep
    case (Laststep, Snx(_)) | (Snx(_), Laststep) => Snx(GlobalSig.false_op)
    case (Laststep, Wnx(_)) | (Wnx(_), Laststep) => Laststep
    case (Snx(a), Snx(b)) => Snx(simpcon(a, b))
    case (Snx(a), Wnx(b)) => Snx(simpcon(a, b))
    case (Wnx(a), Snx(b)) => Snx(simpcon(a, b))
    case (Wnx(a), Wnx(b)) => Wnx(simpcon(a, b))
    case _ => fail()
  }

  /** The next form of the disjunction of two next forms. */
  def nx_dis(nx1: Expr, nx2: Expr): Expr = (nx1, nx2) match {
    case (Laststep, Laststep) => Laststep
    case (Laststep, Snx(b)) => Wnx(b)
    case (Snx(a), Laststep) => Wnx(a)
    case (Laststep, Wnx(b)) => Wnx(b)
    case (Wnx(a), Laststep) => Wnx(a)
    case (Snx(a), Snx(b)) => Snx(simpdis(a, b))
    case (Snx(a), Wnx(b)) => Wnx(simpdis(a, b))
    case (Wnx(a), Snx(b)) => Wnx(simpdis(a, b))
    case (Wnx(a), Wnx(b)) => Wnx(simpdis(a, b))
    case _ => fail()
  }

  // ---------------------------------------------------------------------------------------------
  // congruences of if-then-else: the condition (in both polarities), then-part under the
  // condition, else-part under its negation

  val prop_ite_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_ite, List(1, 0), { phi => req(phi.itep); arg(phi, 0) }, noenv,
      (phi, x) => setarg(phi, 0, x), false)
  val prop_ite_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_ite, List(1, 1), { phi => req(phi.itep); arg(phi, 1) },
      (env, phi) => env_add(env, arg(phi, 0)), (phi, x) => setarg(phi, 1, x), false)
  val prop_ite_lem_30: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_ite, List(1, 2), { phi => req(phi.itep); arg(phi, 2) },
      (env, phi) => env_add(env, StrategyFct.env_neg(arg(phi, 0))), (phi, x) => setarg(phi, 2, x), false)

  def prop_ite_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(withequiv(prop_ite_lem_10))(f)
  def prop_ite_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_ite_lem_20)(f)
  def prop_ite_lem_3_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_ite_lem_30)(f)

  // ---------------------------------------------------------------------------------------------
  // negation of atoms

  /** not tl-cnf(tau, blck, nx) <-> tl-dnf(not tau, not blck, not nx), for nx of the given kind. */
  private def neg_cnf_to_dnf(kind: Char)(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp); val a = phi.termlist.head
             req(tlcnfp(a) && nxkind(a.termlist(2)) == kind)
             mktldnf(neg(a.termlist.head), neg(a.termlist(1)), nx_neg(a.termlist(2))) }(state)

  /** not tl-dnf(tau, blck, nx) <-> tl-cnf(not tau, not blck, not nx), for nx of the given kind. */
  private def neg_dnf_to_cnf(kind: Char)(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp); val a = phi.termlist.head
             req(tldnfp(a) && nxkind(a.termlist(2)) == kind)
             mktlcnf(neg(a.termlist.head), neg(a.termlist(1)), nx_neg(a.termlist(2))) }(state)

  def prop_neg_last_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_cnf_to_dnf('l')(state)
  def prop_neg_step_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_cnf_to_dnf('s')(state)
  def prop_neg_wstep_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_cnf_to_dnf('t')(state)
  def prop_neg_last_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_dnf_to_cnf('l')(state)
  def prop_neg_step_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_dnf_to_cnf('s')(state)
  def prop_neg_wstep_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = neg_dnf_to_cnf('t')(state)

  // ---------------------------------------------------------------------------------------------
  // conjunction, disjunction and implication of atoms

  /** tl-dnf(t1, b1, n1) and tl-dnf(t2, b2, n2) <-> tl-dnf(t1 and t2, b1 and b2, n1 and n2) */
  def prop_conjunction_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp && tldnfp(phi.fma1) && tldnfp(phi.fma2))
             val (a, b) = (phi.fma1.termlist, phi.fma2.termlist)
             mktldnf(simpcon(a.head, b.head), simpcon(a(1), b(1)), nx_con(a(2), b(2))) }(state)

  /** tl-cnf(t1, b1, n1) or tl-cnf(t2, b2, n2) <-> tl-cnf(t1 or t2, b1 or b2, n1 or n2) */
  def prop_disjunction_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp && tlcnfp(phi.fma1) && tlcnfp(phi.fma2))
             val (a, b) = (phi.fma1.termlist, phi.fma2.termlist)
             mktlcnf(simpdis(a.head, b.head), simpdis(a(1), b(1)), nx_dis(a(2), b(2))) }(state)

  /**
   * tl-dnf(t1, b1, n1) -> tl-cnf(t2, b2, n2) <-> tl-cnf(not t1 or t2, not b1 or b2, not n1 or n2),
   * for next forms of the kinds k1 and k2.
   */
  private def implication(k1: Char, k2: Char)(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && tldnfp(phi.fma1) && tlcnfp(phi.fma2))
             val (a, b) = (phi.fma1.termlist, phi.fma2.termlist)
             req(nxkind(a(2)) == k1 && nxkind(b(2)) == k2)
             mktlcnf(simpdis(neg(a.head), b.head), simpdis(neg(a(1)), b(1)), nx_dis(nx_neg(a(2)), b(2))) }(state)

  def prop_implication_ll_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('l', 'l')(state)
  def prop_implication_ls_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('l', 's')(state)
  def prop_implication_sl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('s', 'l')(state)
  def prop_implication_ss_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('s', 's')(state)
  def prop_implication_tt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('t', 't')(state)
  def prop_implication_tl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('t', 'l')(state)
  def prop_implication_lt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('l', 't')(state)
  def prop_implication_ts_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('t', 's')(state)
  def prop_implication_st_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = implication('s', 't')(state)
}
