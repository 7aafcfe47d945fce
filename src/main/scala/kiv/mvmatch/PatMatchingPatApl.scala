package kiv.mvmatch

import kiv.expr.{Expr, PExpr}
import kiv.mvmatch.Mv._
import kiv.prog.Apl

trait PatMatchingPatApl { self: PatApl =>
  /**
   * Value, var and out parameters are matched in this order; each group must have the same length.
   */
  def patmatch(obj: Apl, mt: MVMatch): MVMatch = {
    val mt1 = PatMatching.patmatch_list[PatPExpr, PExpr](patavalueparams, obj.avalueparams, mt, (p, o, m) => p.patmatch_pexpr(o, m))
    val mt2 = PatMatching.patmatch_list[PatExpr, Expr](patavarparams, obj.avarparams, mt1, (p, o, m) => p.patmatch(o, m))
    PatMatching.patmatch_list[PatExpr, Expr](pataoutparams, obj.aoutparams, mt2, (p, o, m) => p.patmatch(o, m))
  }
}
