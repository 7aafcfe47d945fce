/*
 * Defines the shared shape of sequential and concurrent data ASMs, plus two rewriters between
 * formula forms. The abstract class sets defaults that add nothing (true_op, Nil, None,
 * NoTerminationCriterion) and offers name-based invariant lookups, while subclasses decide
 * strengthening and atomicity. The companion rewrites expressions into pre/post form and into step
 * form.
 */
package kiv.spec

import kiv.dataasm.ASMOwnedBy1
import kiv.dataasm.ExprOwnedBy
import kiv.dataasm.InvariantExpression
import kiv.dataasm.OwnerSort
import kiv.dataasm.OwnershipField
import kiv.dataasm.Renaming
import kiv.expr._
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
  * A data asm type is a collection of invariants, either concurrent or sequential.
  */
abstract class DataASMType extends Renaming.RenamingDataASMType with ApplyMappingDataASMType with ApplyMorphismDataASMType {
  /**
   * Defaults to true; SequentialDataASM keeps it, ConcurrentDataASM takes it as a constructor
   * argument.
   */
  val isFinal : Boolean = true
  val invariants : List[NamedExpr]
  val establishedInvariants : List[NamedExpr]
  val explicitGuarantee : Expr
  val establishedGuarantee : Expr
  def strengthens : Boolean
  def strengthensInvariant : Boolean
  def strengthensGuarantee : Boolean
  val idle : Expr = GlobalSig.true_op
  val establishedIdle: Expr = GlobalSig.true_op
  val terminationCriterion : TerminationCriterion = NoTerminationCriterion
  val atomicguards : List[Expr] = Nil
  val owner : Option[OwnerSort] = None
  val ownershipfields : List [OwnershipField] = Nil
  val exprownershiphierarchy : List [ExprOwnedBy] = Nil
  val establishedexprownershiphierarchy : List [ExprOwnedBy] = Nil
  val asmownershiphierarchy : List [ASMOwnedBy1] = Nil
  val establishedInvariantExpressions : List [InvariantExpression] = Nil
  val invariantexpressions : List[InvariantExpression] = Nil
  def isConcurrent : Boolean
  def invariantExprs : List[Expr] = invariants.map(_.expr)
  /**
   * Result follows invariant order, not the order of names; unknown names are skipped.
   */
  def invariantExprs(names : List[String]) : List[Expr] = invariants.filter(names contains _.name).map(_.expr)
  def establishedInvariantExprs : List[Expr] = establishedInvariants.map(_.expr)
  def establishedInvariantExprs(names : List[String]) : List[Expr] = establishedInvariants.filter(names contains _.name).map(_.expr)
  def invariantExists(name : String) : Boolean = invariants.exists(_.name==name)
  def establishedInvariantExists(name : String) : Boolean = establishedInvariants.exists(_.name==name)
  /**
   * True when each established part is at its default; establishedIdle is not checked.
   */
  def nothingEstablished : Boolean = establishedInvariants.isEmpty && establishedGuarantee == GlobalSig.true_op && establishedexprownershiphierarchy.isEmpty && establishedInvariantExpressions.isEmpty
  def isSubmachineAtomic(submachineName : Symbol) : Boolean
}

object DataASMType {
  /**
   * Plain variables become OldXov and primed ones lose their prime, so x' = x + 1 becomes x =
   * OldXov(x) + 1. Binder lists of quantifiers and lambdas are kept while their bodies are
   * rewritten.
   */
  def toPrePostFormula(expr : Expr) : Expr = expr match {
    case n : Numexpr => n
    case e : InstOp => e
    case y : Xov => OldXov(y)
    case z : Prime => z.vari
    case Ap(fct, tl) => Ap(toPrePostFormula(fct), tl map toPrePostFormula)
    case All(vl, f) => All(vl, toPrePostFormula(f))
    case Ex(vl, f) => Ex(vl, toPrePostFormula(f))
    case Lambda(vl, lambdaexpr) => Lambda(vl, toPrePostFormula(lambdaexpr))
    // Any node kind not matched above raises Typeerror with the printed formula.
    case _ => throw Typeerror(Prettyprint.xformat("Invalid formula ~A in toPrePostFormula", (expr)))
  }
  /**
   * Reverse rewrite: OldXov becomes its plain variable and every other variable gets primed,
   * except the thread id; with threadid Some(t), f(t, x, OldXov(y)) becomes f(t, x', y).
   */
  def toStepFormula(expr : Expr, threadid : Option[Xov]) : Expr = expr match {
    case n : Numexpr => n
    case e : InstOp => e
    case y : Xov => if (threadid.contains(y)) y else Prime(y)
    case y : OldXov => y.vari
    case Ap(fct, tl) => Ap(toStepFormula(fct, threadid), tl map (x => toStepFormula(x, threadid)))
    case All(vl, f) => All(vl, toStepFormula(f, threadid))
    case Ex(vl, f) => Ex(vl, toStepFormula(f, threadid))
    case Lambda(vl, lambdaexpr) => Lambda(vl, toStepFormula(lambdaexpr, threadid))
    case _ => throw Typeerror(Prettyprint.xformat("Invalid formula ~A in toStepFormula", (expr)))
  }
}
