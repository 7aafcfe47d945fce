package kiv.expr

/**
 * Replacement of variables in lists of expressions.
 */
object SubstRepl {

  /**
   * Each expression with the variables vars replaced by the variables newvars (position by
   * position); flag is passed on to Expr.replace.
   */
  def replace_exprs(exprs: List[Expr], vars: List[Xov], newvars: List[Xov], flag: Boolean): List[Expr] =
    exprs.map(_.replace(vars, newvars, flag))
}
