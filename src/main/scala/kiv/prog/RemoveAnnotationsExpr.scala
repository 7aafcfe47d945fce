package kiv.prog

import kiv.expr.{Expr, PExpr}

trait RemoveAnnotationsExpr {
  self: Expr =>

  /**
   * Expressions carry no labels or assertions.
   */
  def rmAnnotations: PExpr = this
}
