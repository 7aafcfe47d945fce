package kiv.rule

import kiv.expr.Expr

/**
 * The parameters of the counterexample search (see CounterexampleRule): formulas the
 * counterexample must satisfy besides the goal's antecedent, whether abstraction is used and
 * whether the infinite sets of values are searched.
 */
case class Cntexarg(override val thefmalist: List[Expr], abstractionp: Boolean, infinitesetsp: Boolean) extends Rulearg
