package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.Basicfuns.fail
import PropBasic.{Tlsfun, mkrfun, mkprims, req, env_bind}

/**
 * The first-order rules of the calculus (quantifiers), in the style of PropBasic: rule functions
 * transform the formula by one equivalence, lemma functions apply a rule function to the body of
 * a quantifier (with the environment kept only if it does not speak about the bound variables).
 */
object FolBasic {

  private def body_of_all(phi: Expr): Expr = phi match { case All(_, b) => b case _ => fail() }
  private def body_of_ex(phi: Expr): Expr = phi match { case Ex(_, b) => b case _ => fail() }

  val fol_all_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_all, List(1), body_of_all, (env, phi) => env_bind(env, phi.vl),
      (phi, x) => ExprConstrs.mkall(phi.vl, x), false)
  val fol_ex_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_ex, List(1), body_of_ex, (env, phi) => env_bind(env, phi.vl),
      (phi, x) => ExprConstrs.mkex(phi.vl, x), false)
  /** The universal quantifier over static variables only (its body is a statement about every value). */
  val fol_allstat_lem0: Primstrategy[Tlseq, Tlseq] =
    mkprims(Hashval.hashval_all, List(1),
      { phi => val b = body_of_all(phi); req(phi.vl.forall(x => !x.flexiblep())); b },
      (env, phi) => env_bind(env, phi.vl), (phi, x) => ExprConstrs.mkall(phi.vl, x), false)

  def fol_all_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(fol_all_lem0)(f)
  def fol_ex_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(fol_ex_lem0)(f)
  def fol_allstat_lem_fun(f: Tlsfun): Tlsfun = StrategyFct.prims_to_sfun(fol_allstat_lem0)(f)

  /** all vl. true <-> true */
  def fol_all_true_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(body_of_all(phi).truep); GlobalSig.true_op }(state)

  /** ex vl. false <-> false */
  def fol_ex_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => req(body_of_ex(phi).falsep); GlobalSig.false_op }(state)

  /** all vl. phi and psi <-> (all vl. phi) and (all vl. psi) */
  def fol_all_con_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val b = body_of_all(phi); req(b.conp)
             mkcon(ExprConstrs.mkall(phi.vl, b.fma1), ExprConstrs.mkall(phi.vl, b.fma2)) }(state)

  /** ex vl. phi or psi <-> (ex vl. phi) or (ex vl. psi) */
  def fol_ex_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val b = body_of_ex(phi); req(b.disp)
             mkdis(ExprConstrs.mkex(phi.vl, b.fma1), ExprConstrs.mkex(phi.vl, b.fma2)) }(state)

  /** The variables of both binders, the inner ones first where they shadow outer ones. */
  private def joinvl(outer: List[Xov], inner: List[Xov]): List[Xov] =
    outer.filterNot(inner.contains) ++ inner

  /** all vl1. all vl2. phi <-> all vl1, vl2. phi */
  def fol_all_all_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => body_of_all(phi) match {
      case All(vl2, b) => ExprConstrs.mkall(joinvl(phi.vl, vl2), b)
      case _ => fail() } }(state)

  /** ex vl1. ex vl2. phi <-> ex vl1, vl2. phi */
  def fol_ex_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => body_of_ex(phi) match {
      case Ex(vl2, b) => ExprConstrs.mkex(joinvl(phi.vl, vl2), b)
      case _ => fail() } }(state)

  /** ex . phi <-> phi (no bound variables) */
  def fol_ex_nil_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val b = body_of_ex(phi); req(phi.vl.isEmpty); b }(state)

  /** ex vl. phi <-> ex vl0. phi, vl0 the variables of vl free in phi (phi itself if none is) */
  def fol_ex_norm_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => val b = body_of_ex(phi)
             val fr = b.free
             val vl0 = phi.vl.filter(fr.contains)
             req(vl0.length < phi.vl.length)
             if (vl0.isEmpty) b else ExprConstrs.mkex(vl0, b) }(state)

  /** all vl. (ex vl0. phi) <-> all vl. phi for vl0 not free in phi (the inner binder is void) */
  def fol_all_switch_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    mkrfun { phi => body_of_all(phi) match {
      case Ex(vl0, b) if !b.free.exists(vl0.contains) => ExprConstrs.mkall(phi.vl, b)
      case _ => fail() } }(state)
}
