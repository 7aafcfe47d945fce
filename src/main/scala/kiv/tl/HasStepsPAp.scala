/*
 * Each query delegates to the first entry of papexprs that is not a plain expression. With no such
 * entry it answers falsebot or the empty list.
 */
package kiv.tl

import kiv.expr._

trait HasStepsPAp { this:PAp =>
  def prog_blocksp: Boolbot = {
    for(pe <- papexprs)
      if(!pe.exprp) return pe.prog_blocksp
    Boolbot.falsebot
  }

  def prog_stepsp: Boolbot = {
    for(pe <- papexprs)
      if(!pe.exprp) return pe.prog_stepsp
    Boolbot.falsebot
  }

  def prog_non_step_lastexc_exprs: List[Expr] = {
    for(pe <- papexprs)
      if(!pe.exprp) return pe.prog_non_step_lastexc_exprs
    List()
  }

}
