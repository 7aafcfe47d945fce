package kiv.rewrite

import kiv.expr.Expr
import kiv.util.KivType

/**
 * Side conditions of a simplifier or forward rule, sorted by the place where they must hold: the
 * equations and predicates that must be in the antecedent, and those that must be in the
 * succedent (given as the unnegated formula).
 */
case class SideConds(anteq: List[Expr], antpred: List[Expr], suceq: List[Expr], sucpred: List[Expr]) extends KivType {
  def isEmpty: Boolean = anteq.isEmpty && antpred.isEmpty && suceq.isEmpty && sucpred.isEmpty

  /** The variables of all side conditions, each once. */
  def vars: List[kiv.expr.Xov] = kiv.expr.Vars.vars_exprlist(anteq ::: antpred ::: suceq ::: sucpred)
}

object SideConds {
  val empty = SideConds(Nil, Nil, Nil, Nil)

  /**
   * Sorts condition formulas: an equation goes to anteq, a negated equation (unnegated) to suceq,
   * another negated formula (unnegated) to sucpred, every other formula to antpred. The order of
   * the formulas is kept within each part.
   */
  def from(phis: List[Expr]): SideConds = {
    val anteq = phis.filter(_.eqp)
    val negs = phis.filter(_.negp)
    val suceq = negs.map(_.fma).filter(_.eqp)
    val sucpred = negs.map(_.fma).filterNot(_.eqp)
    val antpred = phis.filterNot(phi => phi.eqp || phi.negp)
    SideConds(anteq, antpred, suceq, sucpred)
  }
}
