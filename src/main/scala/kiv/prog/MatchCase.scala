package kiv.prog

import kiv.expr._
import kiv.util._

/**
 * One case of a match program: when the matched variable fits the pattern matchPat (a
 * constructor term whose variables are bound by the match), prog runs.
 */
case class MatchCase(matchPat : Expr, prog : PExpr) extends KivType with RemnumexprMatchCase {
  /**
   * Adjoins the variables of the pattern, i.e. those bound by this case, to vars.
   */
  def vrs_matchcasepat(vars : List[Xov]) : List[Xov] = matchPat.vrs(vars)
  /**
   * Adjoins the variables of the case's program to vars.
   */
  def vrs_matchcaseprog(vars : List[Xov]) : List[Xov] = prog.vrs(vars)
  /**
   * Like vrs_matchcaseprog, but the case's program is walked with progvrs.
   */
  def progvrs_matchcaseprog(vars : List[Xov]) : List[Xov] = prog.progvrs(vars)
}
