/*
 * Builds strategies that rewrite inside an application term held by a Tlseq. Position 0 targets
 * the function part, and position i ≥ 1 targets argument i. Each position has two forms. One is a
 * rule-based Strategy that tests a subrule on the subterm and rebuilds the application lazily. The
 * other is a primitive strategy that splits the state into the subterm and later reassembles it.
 * Folds run over positions 0 to the argument count, and the context variants add a path prefix in
 * front of each position.
 */
package kiv.tl

import kiv.mvmatch.Mv
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.tl.StrategyFct._
import kiv.signature._
import kiv.tl.Genrule._
import ExprConstrs._

object Term {

  /**
   * Forces the deferred subrule result, then puts its expression back. For i = 0 it replaces the
   * function; otherwise set receives the same i that ap_lem_tst turned into index i - 1, while fct
   * stays unchanged.
   */
  def ap_lem_app(appf: () => Tlstate[Tlseq],
                         i: Int,
                         env: Expr,
                         fct: Expr,
                         taus: List[Expr]): Tlstate[Tlseq] = {
    val pstate = appf()
    val out = pstate.st_obj
    val pxpr = if (i == 0) mkap(out.tlseq_expr, taus)
    else mkap(fct, set(i, out.tlseq_expr, taus))
    val prm = new Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  /**
   * Same rebuild as ap_lem_app, but it takes an already computed state; it serves as the
   * reassembly step of primstrat_ap_i.
   */
  def ap_lem_app_fun(pstate: Tlstate[Tlseq],
                         i: Int,
                         env: Expr,
                         fct: Expr,
                         taus: List[Expr]): Tlstate[Tlseq] = {
    val out = pstate.st_obj
    val pxpr = if (i == 0) mkap(out.tlseq_expr, taus)
    else mkap(fct, set(i, out.tlseq_expr, taus))
    val prm = new Tlseq(env, pxpr)
    pstate.setSt_obj(prm)
  }

  def ap_lem_tst(name: String, i: Int, subrule_f: Tlrule[Tlseq, Tlseq], state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = {
    val Tlseq(env, xpr) = state.st_obj

    // Negations, conjunctions, disjunctions and implications are refused even though they are
    // applications.
    if (!xpr.app || xpr.negp || xpr.conp || xpr.disp || xpr.impp)
      throw fail
    // Equations and if-then-else may only be entered at their arguments, never at position 0.
    if (i == 0 && (xpr.eqp || xpr.itep))
      throw fail
    val (fct, taus) = (xpr.fct, xpr.termlist)
    val subconc = if (i == 0) Tlseq(env, fct) else Tlseq(env, taus(i - 1))
    // The subrule sees only the subterm, so each option's thunk must rebuild the whole application
    // around its result.
    val opts = r_test(subrule_f, state.setSt_obj(subconc))
    opts.map(opt => {
      // Options with an empty name take the strategy's name instead.
      val optname = opt._1 match { case "" => name case _ => opt._1 }
      (optname, () => ap_lem_app(opt._2, i, env, fct, taus))
    })
  }

  def primstrat_ap_i(i: Int): Primstrategy[Tlseq, Tlseq] =
    // The split step returns the subterm state with a fresh match table; the second function later
    // receives both the original and the rewritten state.
    Primstrategy(Hashval.hashval_none, { state: Tlstate[Tlseq] =>
      val Tlseq(env, xpr) = state.st_obj

      if (!xpr.app || xpr.negp || xpr.conp || xpr.disp || xpr.impp)
        throw fail
      if (i == 0 && (xpr.eqp || xpr.itep))
        throw fail
      val (fct, taus) = (xpr.fct, xpr.termlist)
      val subconc = if (i == 0) Tlseq(env, fct) else Tlseq(env, taus(i - 1))
      (state.setSt_obj(subconc), Mv.newMVMatch())
    }, { (oldstate: Tlstate[Tlseq], mt: collection.mutable.HashMap[MVentry, Any], state: Tlstate[Tlseq]) =>
      {
        // The original state is read because the current state holds only the rewritten subterm,
        // not env, fct or taus.
        val Tlseq(env, xpr) = oldstate.st_obj
        val (fct, taus) = (xpr.fct, xpr.termlist)
        ap_lem_app_fun(state, i, env, fct, taus)
      }
  })


  def ap_lem_i(i: Int): Strategy[Tlseq, Tlseq] = {
    // The rule name carries the position, which distinguishes the options of different positions.
    val name = lformat("ap lem ~A", i)
    Strategy(Hashval.hashval_none, { subrule_f: Tlrule[Tlseq, Tlseq] =>
      Genrule.r_make(name,
        { state: Tlstate[Tlseq] =>
          ap_lem_tst(name, i, subrule_f, state)
        }, Hashval.hashval_none)
    })
  }

  def ap_lem_i_fun(i: Int) = prims_to_sfun(primstrat_ap_i(i))

  val ap_lem: Strategy[Tlseq, Tlseq] = Strategy_fold[Tlseq, Int](
    Hashval.hashval_none, { state =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        // For f(a, b) this yields List(0, 1, 2), one position for the function and one per
        // argument.
        List.range(0, left.termlist.length + 1)
      }
    }, ap_lem_i _, s_or2, s_abort)

  // function counterpart of ap_lem: first applicable position 0 .. number of arguments
  def ap_lem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = mkstratfun_fold(
    { state: Tlstate[Tlseq] =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        List.range(0, left.termlist.length + 1)
      }
    }, ap_lem_i_fun _, sfun_or2, sfun_abort)(x0)

  /**
   * These lists are empty and typed List[Nothing].
   */
  val ap_lems: List[Nothing] = List()
  val ap_lem_funs: List[Nothing] = List()
  val ap_first_lems: List[Nothing] = List()
  val ap_first_lem_funs: List[Nothing] = List()

  /**
   * The path prefix is List(0) for the function part and List(1, dec(i)) for argument i.
   */
  def ap_ctxtlem_i(i: Int) = s_path_prefix(
    if (i == 0) List(0) else List(1, dec(i)), ap_lem_i(i))

  def ap_ctxtlem_i_fun(i: Int) = prims_to_sfun(prims_path_prefix(
    if (i == 0) List(0) else List(1, dec(i)), primstrat_ap_i(i)))

  val ap_ctxtlem: Strategy[Tlseq, Tlseq] = Strategy_fold[Tlseq, Int](
    Hashval.hashval_none, { state =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        List.range(0, left.termlist.length + 1)
      }
    }, ap_ctxtlem_i _, s_or2, s_abort)

  def ap_ctxtlem_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = mkstratfun_fold(
    { state: Tlstate[Tlseq] =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        List.range(0, left.termlist.length + 1)
      }
    }, ap_ctxtlem_i_fun _, sfun_or2, sfun_abort)(x0)

  /**
   * Wraps ap_ctxtlem with s_to_hs and no hash value.
   */
  val ap_ctxtlems = List(s_to_hs(Hashval.hashval_none, ap_ctxtlem))
  val ap_ctxtprimlems: List[Nothing] = List()
  val ap_ctxtlem_funs: List[(Hashval, (Tlsfun) => Tlsfun)] = List((Hashval.hashval_none, ap_ctxtlem_fun _))

  val ap_first_ctxtlems: List[Nothing] = List()

  /**
   * Visits the same positions as ap_lem but joins them with s_try2 instead of s_or2.
   */
  val ap_traverse: Strategy[Tlseq, Tlseq] = Strategy_fold[Tlseq, Int](
    Hashval.hashval_none, { state =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        List.range(0, left.termlist.length + 1)
      }
    }, ap_lem_i _, s_try2, s_abort)

  /**
   * Function form of ap_traverse, joined with sfun_try2.
   */
  def ap_traverse_fun(x0: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = mkstratfun_fold(
    { state: Tlstate[Tlseq] =>
      val left = state.st_obj.tlseq_expr
      if (!left.app) {
        throw fail
      } else {
        List.range(0, left.termlist.length + 1)
      }
    }, ap_lem_i_fun _, sfun_try2, sfun_abort)(x0)
}
