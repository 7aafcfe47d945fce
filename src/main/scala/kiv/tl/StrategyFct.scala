package kiv.tl

import kiv.expr._
import kiv.mvmatch._
import kiv.mvmatch.Mv.MVMatch
import kiv.proof.{Seq, Tree}
import kiv.rule.Fmapos
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Basicfuns.fail

/**
 * Strategies: functions from a rule (or rule function) for a part of a formula to one for the
 * whole formula, i.e. the congruence of the calculus. A strategy is built from a congruence
 * lemma "(Phi2 -> Phi1) -> (L -> R)" (prims_lem): the part of the formula matching L that Phi1
 * names is transformed, its result is matched against Phi2, and R is the new formula.
 */
object StrategyFct {

  /** A rule function on Tlseq states. */
  type Tlsfun = Tlstate[Tlseq] => Tlstate[Tlseq]

  private def orfail[A](f: => A, g: => A): A =
    try f catch { case Failure => g }

  // ---------------------------------------------------------------------------------------------
  // strategies over rules

  def s_apply[A, B](strat: Strategy[A, B], rule: Tlrule[A, A]): Tlrule[B, B] = strat.s_func(rule)

  /** The options of the first strategy, else those of the second. */
  def s_or2[A, B](s1: Strategy[A, B], s2: Strategy[A, B]): Strategy[A, B] =
    Strategy[A, B](s1.s_hash, (rule: Tlrule[A, A]) =>
      OperatorFct.r_or2(s1.s_func(rule), s2.s_func(rule)))

  /** The first strategy if it applies, then the second if it applies. */
  def s_try2[B](s1: Strategy[Tlseq, B], s2: Strategy[Tlseq, B]): Strategy[Tlseq, B] =
    Strategy[Tlseq, B](s1.s_hash, (rule: Tlrule[Tlseq, Tlseq]) => {
      val r1 = s1.s_func(rule)
      val r2 = s2.s_func(rule)
      Tlrule[B, B](r1.r_hash, r1.r_name, (state: Tlstate[B]) => {
        orfail({
          val opts1 = Genrule.r_test(r1, state)
          opts1.map { case (name, appf) => (name, () => { val st1 = appf(); orfail(Genrule.r_apply(r2, st1), st1) }) }
        }, Genrule.r_test(r2, state))
      })
    })

  /** The strategy that never applies. */
  def s_abort[A, B]: Strategy[A, B] =
    Strategy[A, B](Hashval.hashval_none, (rule: Tlrule[A, A]) =>
      Tlrule[B, B](Hashval.hashval_none, "abort", (_: Tlstate[B]) => fail()))

  /** The strategy for the part below the path prefix (the path the inner rule sees lacks it). */
  def s_path_prefix[A, B](prefix: List[Int], strat: Strategy[A, B]): Strategy[A, B] =
    Strategy[A, B](strat.s_hash, (rule: Tlrule[A, A]) =>
      Genrule.r_path_starts_with_prefix(strat.s_func(Genrule.r_path_prefix(prefix, rule)), prefix))

  /** A strategy with its hash value (for the tables of strategies). */
  def s_to_hs[A, B](hash: Hashval, strat: Strategy[A, B]): (Hashval, Strategy[A, B]) = (hash, strat)

  /** The strategy that combines with fold_f the strategies strat_f gives for the objects of the state. */
  def Strategy_fold[A, B](hash: Hashval, objs_f: Tlstate[A] => List[B], strat_f: B => Strategy[A, A],
                          fold_f: (Strategy[A, A], Strategy[A, A]) => Strategy[A, A],
                          abort: Strategy[A, A]): Strategy[A, A] =
    Strategy[A, A](hash, (rule: Tlrule[A, A]) =>
      Tlrule[A, A](hash, "", (state: Tlstate[A]) => {
        val strat = objs_f(state).map(strat_f).foldRight(abort)(fold_f)
        Genrule.r_test(strat.s_func(rule), state)
      }))

  // ---------------------------------------------------------------------------------------------
  // strategies over rule functions

  /** The rule function of a primitive strategy: down, the rule function, up. */
  def prims_to_sfun(prims: Primstrategy[Tlseq, Tlseq]): Tlsfun => Tlsfun =
    (f: Tlsfun) => (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = prims.prims_downfun(state)
      prims.prims_upfun(state, mt, f(downstate))
    }

  /** The rule of a primitive strategy for a rule. */
  def prims_to_strategy(prims: Primstrategy[Tlseq, Tlseq]): Strategy[Tlseq, Tlseq] =
    Strategy[Tlseq, Tlseq](prims.prims_hash, (rule: Tlrule[Tlseq, Tlseq]) =>
      Tlrule[Tlseq, Tlseq](prims.prims_hash, rule.r_name, (state: Tlstate[Tlseq]) => {
        val (downstate, mt) = prims.prims_downfun(state)
        val opts = Genrule.r_test(rule, downstate)
        opts.map { case (name, appf) => (name, () => prims.prims_upfun(state, mt, appf())) }
      }))

  /** The primitive strategy for the part below the path prefix. */
  def prims_path_prefix(prefix: List[Int], prims: Primstrategy[Tlseq, Tlseq]): Primstrategy[Tlseq, Tlseq] =
    Primstrategy[Tlseq, Tlseq](prims.prims_hash,
      (state: Tlstate[Tlseq]) => {
        if (!ListFct.is_prefix(prefix, state.st_path)) fail()
        val (down, mt) = prims.prims_downfun(state)
        (down.setSt_path(ListFct.without_prefix(state.st_path, prefix)), mt)
      },
      (oldstate: Tlstate[Tlseq], mt: MVMatch, state: Tlstate[Tlseq]) =>
        prims.prims_upfun(oldstate, mt, state.setSt_path(oldstate.st_path)))

  /** The part is brought into disjunctive normal form (the dnf flag is set while the rule runs). */
  def prims_dnf(prims: Primstrategy[Tlseq, Tlseq]): Primstrategy[Tlseq, Tlseq] =
    Primstrategy[Tlseq, Tlseq](prims.prims_hash,
      (state: Tlstate[Tlseq]) => {
        val (down, mt) = prims.prims_downfun(state)
        (down.setSt_dnfp(true), mt)
      },
      (oldstate: Tlstate[Tlseq], mt: MVMatch, state: Tlstate[Tlseq]) =>
        prims.prims_upfun(oldstate, mt, state.setSt_dnfp(oldstate.st_dnfp)))

  /**
   * The implication "Phi2 -> Phi1" of the condition of a congruence lemma: the condition itself,
   * or the first such implication below quantifiers, conjunctions and program formulas.
   */
  private def cond_implication(cond: PatExpr): Option[(PatExpr, PatExpr)] = {
    def isimp(p: PatExpr): Boolean =
      p.patapp && p.pattermlist.length == 2 && (p.patfct match {
        case InstOp(rop, _) => rop == GlobalSig.imp_rop
        case _ => false
      })
    def progparts(p: PatPExpr): List[PatExpr] = p match {
      case pe: PatExprprog => List(pe.patfma)
      case pc: PatComp => progparts(pc.patprog1) ++ progparts(pc.patprog2)
      case _ => Nil
    }
    def subs(p: PatExpr): List[PatExpr] =
      try {
        p match {
          case PatAll(_, f) => List(f)
          case PatEx(_, f) => List(f)
          case _ if p.patapp => p.pattermlist
          case _ => progparts(p.patprog)
        }
      } catch { case _: Typeerror => Nil }
    def search(p: PatExpr): Option[(PatExpr, PatExpr)] =
      if (isimp(p) && !subs(p).exists(isimp)) Some((p.pattermlist.head, p.pattermlist.tail.head))
      else subs(p).iterator.map(search).collectFirst { case Some(x) => x }
    if (isimp(cond)) Some((cond.pattermlist.head, cond.pattermlist.tail.head)) else search(cond)
  }

  /**
   * The primitive strategy of a congruence lemma "(Phi2 -> Phi1) -> (L -> R)" (the condition
   * may stand below quantifiers and program formulas): down matches L and gives Phi1 as the new
   * formula; up matches the transformed formula against Phi2 and gives R.
   */
  def prims_lem(name: String, lem: PatExpr): Primstrategy[Tlseq, Tlseq] = {
    val (cond, concl) = OperatorFct.lem_sides(lem)
    val (lhs, rhs) = OperatorFct.lem_sides(concl)
    val (newpart, oldpart) = cond_implication(cond) match {
      case Some(x) => x
      case None => throw Typeerror(List("no congruence lemma: " + name))
    }
    val hash = try lhs.rw_hash_string_ext_patexpr catch { case _: Throwable => Hashval.hashval_none }
    Primstrategy[Tlseq, Tlseq](hash,
      (state: Tlstate[Tlseq]) => {
        val mt = lhs.patmatch(state.st_obj.tlseq_expr, Mv.newMVMatch())
        (state.setSt_obj(Tlseq(state.st_obj.tlseq_env, oldpart.apply_patmatch(mt))), mt)
      },
      (oldstate: Tlstate[Tlseq], mt: MVMatch, state: Tlstate[Tlseq]) => {
        val mt1 = newpart.patmatch(state.st_obj.tlseq_expr, mt.clone())
        state.setSt_obj(Tlseq(oldstate.st_obj.tlseq_env, rhs.apply_patmatch(mt1)))
      })
  }

  /** The strategy of the congruence lemma, as a function on rule functions. */
  def sfun_lem(name: String, lem: PatExpr): Tlsfun => Tlsfun = prims_to_sfun(prims_lem(name, lem))

  def sfun_or2(s1: Tlsfun => Tlsfun, s2: Tlsfun => Tlsfun): Tlsfun => Tlsfun =
    (f: Tlsfun) => OperatorFct.rfun_or2(s1(f), s2(f))

  def sfun_try2(s1: Tlsfun => Tlsfun, s2: Tlsfun => Tlsfun): Tlsfun => Tlsfun =
    (f: Tlsfun) => OperatorFct.rfun_try2(s1(f), s2(f))

  def sfun_abort(f: Tlsfun): Tlsfun = (_: Tlstate[Tlseq]) => fail()

  /** The combination with fold_f of the strategy functions strat_f gives for the objects of the state. */
  def mkstratfun_fold[B](objs_f: Tlstate[Tlseq] => List[B], strat_f: B => (Tlsfun => Tlsfun),
                         fold_f: (Tlsfun => Tlsfun, Tlsfun => Tlsfun) => (Tlsfun => Tlsfun),
                         abort: Tlsfun => Tlsfun): Tlsfun => Tlsfun =
    (f: Tlsfun) => (state: Tlstate[Tlseq]) =>
      objs_f(state).map(strat_f).foldRight(abort)(fold_f)(f)(state)

  // ---------------------------------------------------------------------------------------------
  // context formulas of sub-intervals

  /** The negation of a formula, with a double negation removed. */
  def env_neg(phi: Expr): Expr = if (phi.negp) phi.termlist.head else Exprfuns.mkneg(phi)

  private def staticp(phi: Expr): Boolean = phi.free.forall(x => !x.flexiblep())

  /**
   * A context formula for a prefix of the interval (same first state): state formulas and
   * always-formulas carry over, conjunctions part by part, other formulas become true.
   */
  def s_lem_prefix_modf(phi: Expr): Expr =
    if (phi.conp) Exprfuns.mkcon(s_lem_prefix_modf(phi.fma1), s_lem_prefix_modf(phi.fma2))
    else if (phi.unprimedplfmap() || phi.alwp || staticp(phi)) phi
    else if (phi.negp && phi.termlist.head.unprimedplfmap()) phi
    else GlobalSig.true_op

  /**
   * A context formula for an infix of the interval (any later start): only static formulas and
   * always-formulas carry over, conjunctions part by part, other formulas become true.
   */
  def s_lem_infix_modf(phi: Expr): Expr =
    if (phi.conp) Exprfuns.mkcon(s_lem_infix_modf(phi.fma1), s_lem_infix_modf(phi.fma2))
    else if (phi.alwp || staticp(phi)) phi
    else GlobalSig.true_op
}
