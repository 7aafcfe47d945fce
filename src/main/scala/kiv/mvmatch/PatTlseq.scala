package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.tl.Tlseq
import kiv.util.KivType

/**
 * Pattern for a temporal-logic sequent: the pattern of its environment and of its formula.
 */
case class PatTlseq(pattlseq_env: PatExpr, pattlseq_expr: PatExpr) extends KivType
    with CompApplyPatMatchPatTlseq with CompPatMatchingPatTlseq with Pat[Tlseq] {
  /**
   * The environment is matched before the formula.
   */
  def patmatch(obj: Tlseq, mt: MVMatch): MVMatch =
    pattlseq_expr.patmatch(obj.tlseq_expr, pattlseq_env.patmatch(obj.tlseq_env, mt))
  def apply_patmatch(mt: MVMatch): Tlseq = Tlseq(pattlseq_env.apply_patmatch(mt), pattlseq_expr.apply_patmatch(mt))
}
