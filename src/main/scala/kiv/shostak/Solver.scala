package kiv.shostak

import kiv.expr.{Expr, Xov}

/**
 * Solver of an interpreted theory for the Shostak procedure: sigma brings a term of the theory
 * into its canonical form, solve turns an equation into equations in solved form (variable =
 * term), and returns the new variables it introduced (avoiding forbidden).
 */
trait Solver {
  def sigma(e: Expr): Expr
  def solve(eq: Expr, forbidden: List[Xov]): (List[Expr], List[Xov])
}
