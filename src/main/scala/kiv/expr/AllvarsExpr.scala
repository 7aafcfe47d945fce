package kiv.expr

/**
 * All variables (free and bound) of an expression, in order of occurrence. Implemented by PExpr's
 * allvars (= allvrs(Nil).reverse); callers that see an expression only as this trait cast to it
 * (kiv/spec/CheckInstspecExpr.scala).
 */
trait AllvarsExpr {
  def allvars: List[Xov]
}
