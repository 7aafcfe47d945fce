package kiv.tl

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.kivstate.Devinfo
import kiv.signature.GlobalSig

/**
 * The step conditions of the steps of the components of an interleaving (ParprogsFct): the
 * values after the environment step (x'') of the step condition tau are replaced by theta (new
 * static variables), and the blocked condition of the step is conjoined.
 */
object SeqStepLast {

  /** The lastexc formulas in the expression. */
  private def lastexcs_of(e: Expr): List[Expr] =
    if (e.lastexcp) List(e) else e.subexprs.flatMap(lastexcs_of)

  /** The step condition of a component step without exceptions. */
  def seq_noexc_stp_app_fma(tau: Expr, theta: List[(Expr, Expr)], blockedp: Expr, devinfo: Devinfo): Expr =
    mk_t_f_con(tau.mapping_apply_expr(theta), blockedp)

  /**
   * The step condition of a component step with exceptions: the step does not end the program,
   * so no exception is the last one (every lastexc in tau is false).
   */
  def seq_exc_stp_app_fma(tau: Expr, theta: List[(Expr, Expr)], blockedp: Expr, devinfo: Devinfo): Expr = {
    val lastexcs = lastexcs_of(tau).distinct
    mk_t_f_con(tau.mapping_apply_expr(theta ::: lastexcs.map(e => (e, GlobalSig.false_op: Expr))), blockedp)
  }
}
