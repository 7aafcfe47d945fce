package kiv.expr

/**
 * Extractor for a function modification f(args; value) (the function f changed at the arguments
 * args to value), represented as the application of the modfun operation to f, the arguments and
 * the value (see Expr.shift_var_term).
 */
object FunctionModification {
  def unapply(e : Expr) : Option[(Expr, List[Expr], Expr)] = e match {
    case Ap(_, f :: rest) if rest.nonEmpty && e.modfunp => Some((f, rest.init, rest.last))
    case _ => None
  }
}
