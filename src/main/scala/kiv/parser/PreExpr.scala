package kiv.parser

import kiv.expr.Type
import kiv.mvmatch.PatExpr

/**
 * An expression before type inference. typ is the type found by inference (for the leaves it is
 * read from the resolved variable, operation or numeral); resexpr holds the resolved expression
 * (or pattern) once inference has run, null before.
 */
abstract class PreExpr extends PrePExpr with PreExprExtractFct {
  override def preexprp: Boolean = true
  def typ: Type
  var resexpr: PatExpr = _

  /**
   * Program tokens of the programs inside the expression; unary and binary formulas pass on those
   * of their arguments, leaves have none.
   */
  def progTokens: List[StringAndLocation] = this match {
    case e: UnaryPreExpr => e.fma.progTokens
    case e: BinaryPreExpr => e.fma1.progTokens ::: e.fma2.progTokens
    case _ => Nil
  }

  /**
   * Label tokens of the programs inside the expression.
   */
  def labelTokens: List[PreLabelToken] = this match {
    case e: UnaryPreExpr => e.fma.labelTokens
    case e: BinaryPreExpr => e.fma1.labelTokens ::: e.fma2.labelTokens
    case e: PreWPFma => e.prog.labelTokens ::: e.fma.labelTokens ::: e.exceptions.labelTokens
    case e: PreRGFma =>
      List(e.rely, e.guar, e.inv).flatMap(_.labelTokens) ::: e.optrun.toList.flatMap(_.labelTokens) :::
        e.prog.labelTokens ::: e.fma.labelTokens ::: e.exceptions.labelTokens
    case e: PreBinder => e.fma.labelTokens
    case PreAp(fct, termlist) => fct.labelTokens ::: termlist.flatMap(_.labelTokens)
    case PreNumexpr(e) => e.labelTokens
    case e: PreVarprogexpr => e.prog.labelTokens
    case _ => Nil
  }

  def keywordTokens: List[StringAndLocation] = Nil
}

/**
 * Expressions without arguments (last, blocked): formulas.
 */
abstract class NullaryPreExpr extends PreExpr {
  def expr_constr: kiv.expr.Expr
  def patexpr_constr: PatExpr
  override def typ: Type = kiv.signature.GlobalSig.bool_type
}

/**
 * Temporal formulas with one argument fma (always, eventually, next, star, A, E).
 */
abstract class UnaryPreExpr extends PreExpr {
  val fma: PreExpr
  def expr_constr: kiv.expr.Expr => kiv.expr.Expr
  def patexpr_constr: PatExpr => PatExpr
  override def typ: Type = kiv.signature.GlobalSig.bool_type
  override def locations: List[Location] = fma.locations
}

/**
 * Temporal formulas with two arguments fma1, fma2 (until, unless, sustains, prefix).
 */
abstract class BinaryPreExpr extends PreExpr {
  val fma1: PreExpr
  val fma2: PreExpr
  def expr_constr: (kiv.expr.Expr, kiv.expr.Expr) => kiv.expr.Expr
  def patexpr_constr: (PatExpr, PatExpr) => PatExpr
  override def locations: List[Location] = fma1.locations ++ fma2.locations
}

/**
 * A variable with a prime, double prime or as old value: fma is the variable.
 */
abstract class PrimedXov extends PreExpr {
  val fma: PreExpr
  def expr_constr: kiv.expr.Xov => kiv.expr.Expr
  def patexpr_constr: PatExpr => PatExpr
  override def locations: List[Location] = fma.locations
}
