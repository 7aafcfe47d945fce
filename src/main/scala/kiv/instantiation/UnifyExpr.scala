package kiv.instantiation

import kiv.expr.{Expr, Xov}

/**
 * Unification on expressions: `e.unify(other, domvars)` is Unify.unify(e, other, domvars).
 */
trait UnifyExpr { self: Expr =>
  def unify(other: Expr, domvars: List[Xov]): List[(Xov, Expr)] = Unify.unify(self, other, domvars)
}
