package kiv.expr

import kiv.util.Typeerror
import kiv.expr.FormulaPattern.{Eq, Equiv}

/**
 * Functions on equations (and equivalences) t1 = t2.
 */
trait ExprfunsExpr {
  self: Expr =>

  /** The left side of an equation or equivalence. */
  def term1: Expr =
    if (eqp || equivp) termlist.head
    else throw Typeerror(List(simpleClassName + ".term1 undefined: no equation"))

  /** The right side of an equation or equivalence. */
  def term2: Expr =
    if (eqp || equivp) termlist.tail.head
    else throw Typeerror(List(simpleClassName + ".term2 undefined: no equation"))

  /** The equation (equivalence) with its sides swapped: t2 = t1 for t1 = t2. */
  def rotatedEq: Expr = self match {
    case Eq(t1, t2) => Eq(t2, t1)
    case Equiv(t1, t2) => Equiv(t2, t1)
    case _ => throw Typeerror(List(simpleClassName + ".rotatedEq undefined: no equation"))
  }
}
