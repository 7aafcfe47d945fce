package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}

/**
 * The program functions of ProgFctPExpr for expressions, mixed into Expr. An expression contains
 * no programs, runs as one step and has no labels. Callers holding an expression as this view
 * (e.g. LoopRulesExpr) test with WPFmap whether it is a program formula (box or diamond).
 */
trait ProgFctExpr { self: Expr =>
  def WPFmap: Boolean

  def isAtomic: Boolean = true

  def subprograms: List[Prog] = Nil

  def get_calls: List[Prog] = Nil

  def get_procnames: List[Proc] = Nil

  def LabprogToProg: Option[PExpr] = Some(this)

  def progToLabProg(label: String, retlab: String): PExpr = this

  /**
   * An expression has no leading assignments; it is all remainder.
   */
  def split_leading_asgs(vl: List[Xov]): (Option[Prog], Option[PExpr]) = (None, Some(this))
}
