package kiv.expr

/**
 * Free variables of lists of expressions.
 */
object FreeVars {

  /** The free variables of the expressions, each once, in the order of their first occurrence. */
  def free_exprlist(exprs: List[Expr]): List[Xov] = {
    val seen = scala.collection.mutable.LinkedHashSet[Xov]()
    exprs.foreach(e => seen ++= e.free)
    seen.toList
  }
}
