package kiv.expr

import kiv.util.Typeerror

/**
 * Substitution of terms for variables (position by position) in a program expression, as
 * Expr.subst_expr_reduce does for an expression. T is the type of the result (PExpr mixes in
 * SubstReplPExpr[PExpr]; kiv/simplifier/SimplifyAux casts to it).
 */
trait SubstReplPExpr[T >: PExpr] { self : PExpr =>

  /**
   * An expression: subst_expr_reduce. A program (or an application of program expressions): its
   * instantiation with the substitution (tlinst, no variables excluded), which fails when a
   * substituted term would be captured by a variable bound in the program.
   */
  def subst_pexpr_reduce(vars : List[Xov], terms : List[Expr], trp : Boolean, substeqp : Boolean) : T =
    this match {
      case e : Expr => e.subst_expr_reduce(vars, terms, trp, substeqp)
      case _ =>
        if (vars.length != terms.length)
          throw Typeerror(List("subst_pexpr_reduce: " + vars.length + " variables, but " + terms.length + " terms"))
        tlinst(Nil, vars.zip(terms).toMap, Map.empty, false)
    }
}
