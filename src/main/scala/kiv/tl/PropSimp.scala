package kiv.tl

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.mvmatch.PatExpr
import kiv.signature.GlobalSig
import kiv.tl.Param.LTLMT

/**
 * Propositional simplification: the constants true and false are removed from the connectives
 * (bottom-up through not, and, or, ->, <->), and an equation t = t becomes true.
 */
object PropSimp {

  /** The formula with true and false removed from its connectives. */
  def prop_simp_expr(phi: Expr): Expr =
    if (phi.negp) {
      val a = prop_simp_expr(phi.termlist.head)
      if (a.truep) GlobalSig.false_op else if (a.falsep) GlobalSig.true_op
      else if (a.negp) a.termlist.head else mkneg(a)
    } else if (phi.conp) {
      val (a, b) = (prop_simp_expr(phi.fma1), prop_simp_expr(phi.fma2))
      if (a.falsep || b.falsep) GlobalSig.false_op else if (a.truep) b else if (b.truep) a else mkcon(a, b)
    } else if (phi.disp) {
      val (a, b) = (prop_simp_expr(phi.fma1), prop_simp_expr(phi.fma2))
      if (a.truep || b.truep) GlobalSig.true_op else if (a.falsep) b else if (b.falsep) a else mkdis(a, b)
    } else if (phi.impp) {
      val (a, b) = (prop_simp_expr(phi.fma1), prop_simp_expr(phi.fma2))
      if (a.falsep || b.truep) GlobalSig.true_op else if (a.truep) b
      else if (b.falsep) StrategyFct.env_neg(a) else mkimp(a, b)
    } else if (phi.equivp) {
      val (a, b) = (prop_simp_expr(phi.fma1), prop_simp_expr(phi.fma2))
      if (a.truep) b else if (b.truep) a
      else if (a.falsep) StrategyFct.env_neg(b) else if (b.falsep) StrategyFct.env_neg(a)
      else mkequiv(a, b)
    } else if (phi.eqp && phi.termlist.head == phi.termlist(1)) GlobalSig.true_op
    else phi

  /** Simplifies the formula propositionally (never fails; unchanged if there is nothing to do). */
  def prop_simplifier_ext_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val phi0 = prop_simp_expr(phi)
    if (phi0 == phi) state else state.setSt_obj(Tlseq(env, phi0))
  }

  /** The rule of a pattern lemma whose result is simplified propositionally. */
  def prop_primmlem_pre(name: String, lem: PatExpr): Primtlrule[Tlseq, Tlseq, LTLMT] =
    Genrule.primr_set_name(name, OperatorFct.primr_mlem_pre(name, lem, prop_simplifier_ext_fun _))
}
