package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.mvmatch.Mv
import kiv.mvmatch.Mv.MVMatch
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Basicfuns.fail

/**
 * The propositional rules of the calculus. A rule function (..._fun) transforms the formula of a
 * Tlstate[Tlseq] by one equivalence (under the environment formula tlseq_env) and fails when the
 * formula has not the shape the rule needs. A lemma function (..._lem_..._fun) is a congruence:
 * it applies a given rule function to one part of the formula (with the environment extended by
 * what holds there: the other conjunct for a conjunction, the negated other disjunct for a
 * disjunction, ...; the noenv variants keep the environment) and puts the result back.
 */
object PropBasic {

  type Tlsfun = Tlstate[Tlseq] => Tlstate[Tlseq]

  /** The rule function of a transformation of the formula (which fails when it does not apply). */
  def mkrfun(f: Expr => Expr): Tlsfun =
    (state: Tlstate[Tlseq]) => {
      val Tlseq(env, phi) = state.st_obj
      state.setSt_obj(Tlseq(env, f(phi)))
    }

  def req(b: Boolean): Unit = if (!b) fail()

  /** The environment extended by a formula that holds where the part stands. */
  def env_add(env: Expr, psi: Expr): Expr =
    if (env.truep) psi else if (psi.truep) env else mkcon(env, psi)

  /** The environment below a binder of vl: kept if it does not speak about vl, else true. */
  def env_bind(env: Expr, vl: List[Xov]): Expr =
    if (env.free.exists(x => vl.contains(x))) GlobalSig.true_op else env

  /**
   * The primitive strategy (congruence) for the part sel gives of the formula: envf gives the
   * environment of the part, rebuild puts the new part into the formula; negpos for a part in
   * negative position (the weakening direction flips). prefix is the path to the part.
   */
  def mkprims(hash: Hashval, prefix: List[Int], sel: Expr => Expr, envf: (Expr, Expr) => Expr,
              rebuild: (Expr, Expr) => Expr, negpos: Boolean): Primstrategy[Tlseq, Tlseq] =
    Primstrategy[Tlseq, Tlseq](hash,
      (state: Tlstate[Tlseq]) => {
        val Tlseq(env, phi) = state.st_obj
        val part = sel(phi)
        val st0 = state.setSt_obj(Tlseq(envf(env, phi), part))
        val st1 = if (negpos) st0.setSt_weakenp(Genrule.toggle_weaken(state.st_weakenp)) else st0
        val st2 = if (prefix.nonEmpty && ListFct.is_prefix(prefix, state.st_path))
          st1.setSt_path(ListFct.without_prefix(state.st_path, prefix)) else st1
        (st2, Mv.newMVMatch())
      },
      (oldstate: Tlstate[Tlseq], _: MVMatch, state: Tlstate[Tlseq]) => {
        val Tlseq(env, phi) = oldstate.st_obj
        state.setSt_obj(Tlseq(env, rebuild(phi, state.st_obj.tlseq_expr)))
          .setSt_weakenp(oldstate.st_weakenp).setSt_path(oldstate.st_path)
      })

  def arg(phi: Expr, i: Int): Expr = phi.termlist(i)
  def setarg(phi: Expr, i: Int, x: Expr): Expr = ExprConstrs.mkap(phi.fct, phi.termlist.updated(i, x))
  def noenv(env: Expr, phi: Expr): Expr = env

  // ---------------------------------------------------------------------------------------------
  // congruences

  val prop_not_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_not, List(1, 0), { phi => req(phi.negp); arg(phi, 0) }, noenv,
      (_, x) => mkneg(x), true)
  val prop_con_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_con, List(1, 0), { phi => req(phi.conp); arg(phi, 0) },
      (env, phi) => env_add(env, arg(phi, 1)), (phi, x) => setarg(phi, 0, x), false)
  val prop_con_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_con, List(1, 1), { phi => req(phi.conp); arg(phi, 1) },
      (env, phi) => env_add(env, arg(phi, 0)), (phi, x) => setarg(phi, 1, x), false)
  val prop_con_noenv_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_con, List(1, 0), { phi => req(phi.conp); arg(phi, 0) }, noenv,
      (phi, x) => setarg(phi, 0, x), false)
  val prop_con_noenv_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_con, List(1, 1), { phi => req(phi.conp); arg(phi, 1) }, noenv,
      (phi, x) => setarg(phi, 1, x), false)
  val prop_dis_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_dis, List(1, 0), { phi => req(phi.disp); arg(phi, 0) },
      (env, phi) => env_add(env, StrategyFct.env_neg(arg(phi, 1))), (phi, x) => setarg(phi, 0, x), false)
  val prop_dis_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_dis, List(1, 1), { phi => req(phi.disp); arg(phi, 1) },
      (env, phi) => env_add(env, StrategyFct.env_neg(arg(phi, 0))), (phi, x) => setarg(phi, 1, x), false)
  val prop_dis_noenv_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_dis, List(1, 0), { phi => req(phi.disp); arg(phi, 0) }, noenv,
      (phi, x) => setarg(phi, 0, x), false)
  val prop_dis_noenv_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_dis, List(1, 1), { phi => req(phi.disp); arg(phi, 1) }, noenv,
      (phi, x) => setarg(phi, 1, x), false)
  val prop_imp_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_imp, List(1, 0), { phi => req(phi.impp); arg(phi, 0) },
      (env, phi) => env_add(env, StrategyFct.env_neg(arg(phi, 1))), (phi, x) => setarg(phi, 0, x), true)
  val prop_imp_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_imp, List(1, 1), { phi => req(phi.impp); arg(phi, 1) },
      (env, phi) => env_add(env, arg(phi, 0)), (phi, x) => setarg(phi, 1, x), false)
  val prop_imp_noenv_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_imp, List(1, 0), { phi => req(phi.impp); arg(phi, 0) }, noenv,
      (phi, x) => setarg(phi, 0, x), true)
  val prop_imp_noenv_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_imp, List(1, 1), { phi => req(phi.impp); arg(phi, 1) }, noenv,
      (phi, x) => setarg(phi, 1, x), false)
  /** The sides of an equivalence stand in both polarities: the weakening flag becomes "equivalence". */
  val prop_equiv_noenv_lem_10: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_equiv, List(1, 0), { phi => req(phi.equivp); arg(phi, 0) }, noenv,
      (phi, x) => setarg(phi, 0, x), false)
  val prop_equiv_noenv_lem_20: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_equiv, List(1, 1), { phi => req(phi.equivp); arg(phi, 1) }, noenv,
      (phi, x) => setarg(phi, 1, x), false)
  def withequiv(prims: Primstrategy[Tlseq, Tlseq]): Primstrategy[Tlseq, Tlseq] =
    Primstrategy[Tlseq, Tlseq](prims.prims_hash,
      (state: Tlstate[Tlseq]) => { val (st, mt) = prims.prims_downfun(state); (st.setSt_weakenp(2), mt) },
      prims.prims_upfun)

  def prop_not_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_not_lem0)(f)
  def prop_con_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_con_lem_10)(f)
  def prop_con_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_con_lem_20)(f)
  def prop_con_noenv_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_con_noenv_lem_10)(f)
  def prop_con_noenv_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_con_noenv_lem_20)(f)
  def prop_dis_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_dis_lem_10)(f)
  def prop_dis_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_dis_lem_20)(f)
  def prop_dis_noenv_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_dis_noenv_lem_10)(f)
  def prop_dis_noenv_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_dis_noenv_lem_20)(f)
  def prop_imp_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_imp_lem_10)(f)
  def prop_imp_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_imp_lem_20)(f)
  def prop_imp_noenv_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_imp_noenv_lem_10)(f)
  def prop_imp_noenv_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(prop_imp_noenv_lem_20)(f)
  def prop_equiv_noenv_lem_1_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(withequiv(prop_equiv_noenv_lem_10))(f)
  def prop_equiv_noenv_lem_2_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(withequiv(prop_equiv_noenv_lem_20))(f)

  /** The strategies (over rules) of the conjunction lemmas. */
  val prop_con_lem_1: Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_strategy(prop_con_lem_10)
  val prop_con_lem_2: Strategy[Tlseq, Tlseq] = StrategyFct.prims_to_strategy(prop_con_lem_20)

  /** Applies f to both conjuncts (each where it applies); fails unless the formula is a conjunction. */
  def prop_con_traverse_fun(f: Tlsfun): Tlsfun =
    (state: Tlstate[Tlseq]) => {
      req(state.st_obj.tlseq_expr.conp)
      OperatorFct.rfun_try2(prop_con_noenv_lem_1_fun(f), prop_con_noenv_lem_2_fun(f))(state)
    }

  /** Applies f to both disjuncts (each where it applies); fails unless the formula is a disjunction. */
  def prop_dis_traverse_fun(f: Tlsfun): Tlsfun =
    (state: Tlstate[Tlseq]) => {
      req(state.st_obj.tlseq_expr.disp)
      OperatorFct.rfun_try2(prop_dis_noenv_lem_1_fun(f), prop_dis_noenv_lem_2_fun(f))(state)
    }

  // ---------------------------------------------------------------------------------------------
  // negation

  /** not true <-> false */
  def prop_not_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp && arg(phi, 0).truep); GlobalSig.false_op }(state)

  /** not false <-> true */
  def prop_not_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp && arg(phi, 0).falsep); GlobalSig.true_op }(state)

  /** not (phi1 and phi2) <-> not phi1 or not phi2 */
  def prop_not_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp && arg(phi, 0).conp); val c = arg(phi, 0)
             mkdis(StrategyFct.env_neg(c.fma1), StrategyFct.env_neg(c.fma2)) }(state)

  /** not (phi1 or phi2) <-> not phi1 and not phi2 */
  def prop_not_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp && arg(phi, 0).disp); val d = arg(phi, 0)
             mkcon(StrategyFct.env_neg(d.fma1), StrategyFct.env_neg(d.fma2)) }(state)

  /** not (all vl. phi) <-> ex vl. not phi */
  def prop_not_all_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => arg(phi, 0) match {
      case All(vl, body) if phi.negp => ExprConstrs.mkex(vl, StrategyFct.env_neg(body))
      case _ => fail() } }(state)

  /** not (ex vl. phi) <-> all vl. not phi */
  def prop_not_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.negp); arg(phi, 0) match {
      case Ex(vl, body) => ExprConstrs.mkall(vl, StrategyFct.env_neg(body))
      case _ => fail() } }(state)

  // ---------------------------------------------------------------------------------------------
  // conjunction and disjunction

  /** phi and true <-> phi, true and phi <-> phi */
  def prop_con_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp)
             if (phi.fma2.truep) phi.fma1 else if (phi.fma1.truep) phi.fma2 else fail() }(state)

  /** phi and false <-> false, false and phi <-> false */
  def prop_con_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp && (phi.fma1.falsep || phi.fma2.falsep)); GlobalSig.false_op }(state)

  /** phi or true <-> true, true or phi <-> true */
  def prop_dis_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp && (phi.fma1.truep || phi.fma2.truep)); GlobalSig.true_op }(state)

  /** phi or false <-> phi, false or phi <-> phi */
  def prop_dis_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp)
             if (phi.fma2.falsep) phi.fma1 else if (phi.fma1.falsep) phi.fma2 else fail() }(state)

  /** (phi1 or phi2) and psi <-> phi1 and psi or phi2 and psi */
  def prop_con_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp && phi.fma1.disp); val d = phi.fma1
             mkdis(mkcon(d.fma1, phi.fma2), mkcon(d.fma2, phi.fma2)) }(state)

  /** psi and (phi1 or phi2) <-> psi and phi1 or psi and phi2 */
  def prop_con_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp && phi.fma2.disp); val d = phi.fma2
             mkdis(mkcon(phi.fma1, d.fma1), mkcon(phi.fma1, d.fma2)) }(state)

  /** (phi1 and phi2) or psi <-> (phi1 or psi) and (phi2 or psi) */
  def prop_dis_con_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp && phi.fma1.conp); val c = phi.fma1
             mkcon(mkdis(c.fma1, phi.fma2), mkdis(c.fma2, phi.fma2)) }(state)

  /** psi or (phi1 and phi2) <-> (psi or phi1) and (psi or phi2) */
  def prop_dis_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp && phi.fma2.conp); val c = phi.fma2
             mkcon(mkdis(phi.fma1, c.fma1), mkdis(phi.fma1, c.fma2)) }(state)

  private def notfree(vl: List[Xov], psi: Expr): Boolean = !psi.free.exists(vl.contains)

  /** (ex vl. phi) and psi <-> ex vl. phi and psi (vl not free in psi) */
  def prop_con_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp); phi.fma1 match {
      case Ex(vl, body) if notfree(vl, phi.fma2) => ExprConstrs.mkex(vl, mkcon(body, phi.fma2))
      case _ => fail() } }(state)

  /** psi and (ex vl. phi) <-> ex vl. psi and phi (vl not free in psi) */
  def prop_con_ex_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.conp); phi.fma2 match {
      case Ex(vl, body) if notfree(vl, phi.fma1) => ExprConstrs.mkex(vl, mkcon(phi.fma1, body))
      case _ => fail() } }(state)

  /** (all vl. phi) or psi <-> all vl. phi or psi (vl not free in psi) */
  def prop_dis_all_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp); phi.fma1 match {
      case All(vl, body) if notfree(vl, phi.fma2) => ExprConstrs.mkall(vl, mkdis(body, phi.fma2))
      case _ => fail() } }(state)

  /** psi or (all vl. phi) <-> all vl. psi or phi (vl not free in psi) */
  def prop_dis_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.disp); phi.fma2 match {
      case All(vl, body) if notfree(vl, phi.fma1) => ExprConstrs.mkall(vl, mkdis(phi.fma1, body))
      case _ => fail() } }(state)

  // ---------------------------------------------------------------------------------------------
  // implication, equivalence, if-then-else

  /** false -> phi <-> true */
  def prop_imp_false_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && phi.fma1.falsep); GlobalSig.true_op }(state)

  /** phi -> true <-> true */
  def prop_imp_true_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && phi.fma2.truep); GlobalSig.true_op }(state)

  /** (phi1 or phi2) -> psi <-> (phi1 -> psi) and (phi2 -> psi) */
  def prop_imp_dis_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && phi.fma1.disp); val d = phi.fma1
             mkcon(mkimp(d.fma1, phi.fma2), mkimp(d.fma2, phi.fma2)) }(state)

  /** psi -> phi1 and phi2 <-> (psi -> phi1) and (psi -> phi2) */
  def prop_imp_con_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && phi.fma2.conp); val c = phi.fma2
             mkcon(mkimp(phi.fma1, c.fma1), mkimp(phi.fma1, c.fma2)) }(state)

  /** (ex vl. phi) -> psi <-> all vl. (phi -> psi) (vl not free in psi) */
  def prop_imp_ex_1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp); phi.fma1 match {
      case Ex(vl, body) if notfree(vl, phi.fma2) => ExprConstrs.mkall(vl, mkimp(body, phi.fma2))
      case _ => fail() } }(state)

  /** psi -> all vl. phi <-> all vl. (psi -> phi) (vl not free in psi) */
  def prop_imp_all_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp); phi.fma2 match {
      case All(vl, body) if notfree(vl, phi.fma1) => ExprConstrs.mkall(vl, mkimp(phi.fma1, body))
      case _ => fail() } }(state)

  /** phi -> psi <-> not phi or psi */
  def prop_imp_split_new_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp); mkdis(StrategyFct.env_neg(phi.fma1), phi.fma2) }(state)

  /** not phi -> psi <-> phi or psi (the negation needs no new normal form) */
  def prop_imp_split_new_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.impp && phi.fma1.negp); mkdis(arg(phi.fma1, 0), phi.fma2) }(state)

  /** (phi <-> psi) <-> phi and psi or not phi and not psi */
  def prop_equiv_to_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.equivp)
             mkdis(mkcon(phi.fma1, phi.fma2), mkcon(StrategyFct.env_neg(phi.fma1), StrategyFct.env_neg(phi.fma2))) }(state)

  /** (phi <-> psi) <-> (phi -> psi) and (psi -> phi) */
  def prop_equiv_to_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.equivp); mkcon(mkimp(phi.fma1, phi.fma2), mkimp(phi.fma2, phi.fma1)) }(state)

  /** (if c then phi else psi) <-> c and phi or not c and psi */
  def prop_ite_to_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.itep && phi.fma2.typ == GlobalSig.bool_type)
             mkdis(mkcon(phi.fma1, phi.fma2), mkcon(StrategyFct.env_neg(phi.fma1), phi.fma3)) }(state)

  /** (if c then phi else psi) <-> (c -> phi) and (not c -> psi) */
  def prop_ite_to_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(phi.itep && phi.fma2.typ == GlobalSig.bool_type)
             mkcon(mkimp(phi.fma1, phi.fma2), mkimp(StrategyFct.env_neg(phi.fma1), phi.fma3)) }(state)
}
