package kiv.expr

import kiv.printer.{Prepenv, Prepobj}
import kiv.util.Typeerror

/**
 * Application of a function (an operation, a variable of function type, a lambda, ...) to its
 * arguments. The logical connectives, equations and conditionals are applications of the
 * predefined operations of GlobalSig: ¬ φ has fma, φ ∧ ψ etc. and t1 = t2 have fma1 and fma2,
 * (φ ⊃ t1; t2) has fma1, fma2 and fma3.
 */
@SerialVersionUID(123L)
case class Ap(override val fct: Expr, override val termlist: List[Expr]) extends Expr {
  override def app = true
  /** The type of the result of fct. */
  override def typ: Type = fct.typ.typ
  /** The function, as the function of an application of program expressions. */
  override def pfct: PExpr = fct
  /** The arguments, as the arguments of an application of program expressions. */
  override def ptermlist: List[PExpr] = termlist
  override def papexprs: List[PExpr] = fct :: termlist
  /** The arguments as a list with the function in front. */
  override def apexprs: List[Expr] = fct :: termlist

  /** The argument of a negation. */
  override def fma: Expr =
    if (negp) termlist.head else throw Typeerror(List("Ap.fma undefined for a non-negation"))
  /** The first argument of a binary connective, equation or conditional. */
  override def fma1: Expr =
    if (termlist.length >= 2) termlist.head else throw Typeerror(List("Ap.fma1 undefined for " + termlist.length + " arguments"))
  /** The second argument of a binary connective, equation or conditional. */
  override def fma2: Expr =
    if (termlist.length >= 2) termlist(1) else throw Typeerror(List("Ap.fma2 undefined for " + termlist.length + " arguments"))
  /** The third argument of a conditional. */
  override def fma3: Expr =
    if (termlist.length == 3) termlist(2) else throw Typeerror(List("Ap.fma3 undefined for " + termlist.length + " arguments"))

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_ap(container, pos, this)
}
