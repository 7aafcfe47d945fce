package kiv.mvmatch

import kiv.expr.PExpr
import kiv.mvmatch.Mv.MVMatch
import kiv.simplifier.RewriteFctPatPExpr
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * Patterns for expressions and programs: the common base of PatExpr, PatProg and PatPAp. Every
 * PExpr is a PatPExpr; the defaults here serve a PExpr that is neither an Expr nor a Prog (a PAp),
 * which as pattern matches only an equal object and instantiates to itself.
 */
trait PatPExpr extends PExprorPatPExpr with RewriteFctPatPExpr {

  def patexprp: Boolean = false
  def patprogp: Boolean = false
  def patpapp: Boolean = false
  /**
   * True for lambda patterns only. An instantiated function that came from a metavariable is
   * beta-reduced when applied; one written as a lambda pattern is not.
   */
  def patlambdap: Boolean = false

  /**
   * Matches the pattern against an expression or program; fails if obj has another kind.
   */
  def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch =
    if (this == obj) mt else fail

  def apply_patmatch(mt: MVMatch): PExpr = this match {
    case pe: PExpr => pe
    case _ => throw Typeerror(List(simpleClassName + ".apply_patmatch undefined"))
  }

  def comp_patmatch: (PExpr, MVMatch) => MVMatch =
    (obj: PExpr, mt: MVMatch) => patmatch_pexpr(obj, mt)

  def comp_apply_patmatch: MVMatch => PExpr = {
    val res = apply_patmatch(Mv.newMVMatch())
    (_: MVMatch) => res
  }

  /**
   * A program application counts as tl when its function and arguments do.
   */
  def is_tl_patprog: Boolean = this match {
    case pe: PExpr if pe.papp => pe.pfct.is_tl_patprog && pe.ptermlist.forall(_.is_tl_patprog)
    case _ => true
  }

  def toPatExpr: PatExpr = throw Typeerror(List("Cannot convert " + simpleClassName + " to PatExpr"))
}
