package kiv.spec

import kiv.expr.{Ap, Expr, InstOp}
import kiv.util.Basicfuns.fail

object SplitSpec {

  /**
   * Splits an application of a defined operation into the operation and all its arguments (of
   * all argument lists of a curried application): f(a)(b) gives (f, [a, b]), a = b gives the
   * equality of the type of a with [a, b], a constant c gives (c, []). Fails for other expressions.
   */
  def opargs(xpr: Expr): (AnyDefOp, List[Expr]) = xpr match {
    case i@InstOp(op, _) if !i.eqopp => (DefOp(op), Nil)
    case Ap(fct, args) if fct.eqopp && args.length == 2 => (DefEq(args.head.typ), args)
    case Ap(fct, args) =>
      val (dop, fargs) = opargs(fct)
      (dop, fargs ::: args)
    case _ => fail()
  }
}
