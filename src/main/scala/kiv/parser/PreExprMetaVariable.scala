package kiv.parser

import kiv.mvmatch.PatExpr

/**
 * A meta-variable standing for an expression ($phi, $tau, ...). It exists only in patterns.
 */
abstract class PreExprMetaVariable extends PreExpr with PreMetaVariable {
  def patexpr_constr: PatExpr
  val loc: Location
  override def locations: List[Location] = List(loc)
}
