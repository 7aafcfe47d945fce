/*
 * Strips leading annotations and labels from every program expression in a list, dropping any that
 * strip to nothing.
 */
package kiv.prog

import kiv.expr.PExpr

object EqualmodAssertions {

def rm_leading_labs_pexpr(ps: List[PExpr]): List[Prog] =
  ps.flatMap(_.rm_leading_lab)

}
