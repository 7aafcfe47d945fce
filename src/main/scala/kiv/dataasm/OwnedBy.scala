package kiv.dataasm

import kiv.expr.{Xov, _}
import kiv.printer.Prettyprint.xformat
import kiv.util.Usererror

/** Helper functions on ownees of ownership relations */
object OwnedBy {
  /**
   * True when ownee2 is ownee1 itself or is reached by descending ownee1; e.g. (f(g(x)), g(x))
   * with instance ops f and g is true.
   */
  def ownsSubstructureOf(ownee1: Expr, ownee2: Expr): Boolean = {
    (ownee1, ownee2) match {
      case (ownee1: Xov, _) => // Base case: ownee1 has the form x, so ownee2 must be x as well
        ownee1 == ownee2
      // Only the first parameter is compared; the remaining arguments are ignored.
      case (
          Ap(insto1: InstOp, param1 :: _),
          Ap(insto2: InstOp, param2 :: _),
          ) if insto1 == insto2 && ownsSubstructureOf(param1, param2) => // ownee1 has the form op(x) and ownee2 the form op(y)
        true
      case (
          Ap(fct1: InstOp, param1 :: _),
          _,
          ) => // Ownee2 is possibly an element of param1
        ownsSubstructureOf(param1, ownee2)
      // For other applications, equal functions are enough, whatever the arguments.
      case (Ap(fct1, _), Ap(fct2, _)) =>
        fct1 == fct2 || ownsSubstructureOf(fct1, fct2)
      case (Ap(fct1, _), _) =>
        ownsSubstructureOf(fct1, ownee2)
      // Any other expression shape is rejected with a Usererror.
      case _ =>
        throw Usererror(
          xformat(
            "Unexpected ownees ~A and ~A in OwnedBy.ownsSubstructureOf",
            ownee1,
            ownee2,
          ),
        )
    }
  }
  /**
   * Counts nesting levels down to the base variable, e.g. f(g(x)) has depth 2.
   */
  def depth(e: Expr): Int = {
    e match {
      case Xov(_, _, _)              => 0
      case Ap(op: InstOp, p :: args) => 1 + depth(p)
      case Ap(fct, _)                => 1 + depth(fct)
      case _ =>
        throw Usererror(xformat("unknown expr ~A in depth", e))
    }
  }
}
