package kiv.mvmatch

import kiv.expr._
import kiv.mvmatch.Mv.MVMatch
import kiv.simplifier.RewriteFctPatExpr
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror

/**
 * Patterns for expressions: an expression in which metavariables (Exprmv, Termmv, Xmv) and
 * pattern lists may stand in some places. Every Expr is a PatExpr that matches only an equal
 * expression; the PatX case classes mirror the expression classes X with pattern parts.
 *
 * The accessors throw a Typeerror naming the runtime class unless the case class has the part, so
 * test the kind first. For an Expr the application accessors answer from the expression itself.
 */
trait PatExpr extends PatPExpr with ExprorPatExpr
    with ApplyPatMatchPatExpr with PatMatchingPatExpr
    with CompApplyPatMatchPatExpr with CompPatMatchingPatExpr
    with RewriteFctPatExpr with Pat[Expr] {

  override def patexprp: Boolean = true

  /**
   * The variables of the pattern added to the three lists (each name once, in order of first
   * occurrence): the free variables (to become term metavariables), the variables bound by
   * quantifiers and the variables bound by lambdas. Other patterns add nothing.
   */
  def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = this match {
    case e: Expr =>
      def add(acc: List[Xov], xs: List[Xov]): List[Xov] = xs.foldLeft(acc)((a, x) => if (a.contains(x)) a else a :+ x)
      def binders(ex: Expr): List[Expr] = ex :: ex.subexprs.flatMap(binders)
      val bs = binders(e).collect { case b: Binder => b }
      val (lams, quants) = bs.partition(_.isInstanceOf[Lambda])
      (add(term_mvs, e.free), add(var_mvs, quants.flatMap(_.vl)), add(lam_mvs, lams.flatMap(_.vl)))
    case _ => (term_mvs, var_mvs, lam_mvs)
  }

  def typ: Type

  def patapp: Boolean = this match {
    case e: Expr => e.app
    case _ => false
  }
  def patfct: PatExpr = this match {
    case e: Expr => e.fct
    case _ => throw Typeerror(List(simpleClassName + ".patfct undefined"))
  }
  def pattermlist: List[PatExpr] = this match {
    case e: Expr => e.termlist
    case _ => throw Typeerror(List(simpleClassName + ".pattermlist undefined"))
  }

  /**
   * An equation pattern is an application of an equality operator to two arguments.
   */
  def pateqp: Boolean = patapp && patfct.eqopp && pattermlist.length == 2
  def patterm1: PatExpr = if (pateqp) pattermlist.head else throw Typeerror(List(simpleClassName + ".patterm1 undefined"))
  def patterm2: PatExpr = if (pateqp) pattermlist.tail.head else throw Typeerror(List(simpleClassName + ".patterm2 undefined"))

  def patallp: Boolean = false
  def patexp: Boolean = false
  def patboxp(): Boolean = false
  def patdiap(): Boolean = false
  def patsdiap(): Boolean = false
  def exprmvp: Boolean = false
  def termmvp: Boolean = false
  def xmvp: Boolean = false

  def patvl: PatVl = throw Typeerror(List(simpleClassName + ".patvl undefined"))
  def patfma: PatExpr = throw Typeerror(List(simpleClassName + ".patfma undefined"))
  def patfma1: PatExpr = throw Typeerror(List(simpleClassName + ".patfma1 undefined"))
  def patfma2: PatExpr = throw Typeerror(List(simpleClassName + ".patfma2 undefined"))
  def patlambdaexpr: PatExpr = throw Typeerror(List(simpleClassName + ".patlambdaexpr undefined"))
  def patvari: PatExpr = throw Typeerror(List(simpleClassName + ".patvari undefined"))
  def patprog: PatPExpr = throw Typeerror(List(simpleClassName + ".patprog undefined"))
  def patesl: PatEsl = throw Typeerror(List(simpleClassName + ".patesl undefined"))
  def patrely: PatExpr = throw Typeerror(List(simpleClassName + ".patrely undefined"))
  def patguar: PatExpr = throw Typeerror(List(simpleClassName + ".patguar undefined"))
  def patinv: PatExpr = throw Typeerror(List(simpleClassName + ".patinv undefined"))
  def patrun: PatExpr = throw Typeerror(List(simpleClassName + ".patrun undefined"))
  def patnumexpr: PatExpr = throw Typeerror(List(simpleClassName + ".patnumexpr undefined"))
  def patoptop: Option[PatOp] = throw Typeerror(List(simpleClassName + ".patoptop undefined"))

  override def patmatch_pexpr(obj: PExpr, mt: MVMatch): MVMatch = obj match {
    case e: Expr => patmatch(e, mt)
    case _ => fail
  }

  /**
   * An expression used as a program (for example a program variable of program type) counts as
   * tl, like an expression program.
   */
  override def is_tl_patprog: Boolean = true
  override def toPatExpr: PatExpr = this
}

object PatExpr {
  /**
   * The local formula metavariable of name, that a rule parameter binds: named $name0 as the
   * parameters' outputs ($tau0, $Phi0), so it is distinct from the pattern variable $name.
   */
  def pv(name: String): PatExpr = Exprmv(Symbol("$" + name + "0"), kiv.signature.GlobalSig.bool_type)
}
