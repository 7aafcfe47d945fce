/*
 * Instantiates the formula of an exception specification. When the formula changes, the
 * specification is rebuilt as the same kind, keeping its operation, and otherwise it is returned
 * as it is.
 */
package kiv.expr

trait InstExceptionSpecification {
  self: ExceptionSpecification =>
  def inst_exc(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): ExceptionSpecification = {
    val sfma = self.fma.inst_expr(subst, tysubst, trp, substeqp)
    if (sfma eq self.fma) self
    else
      self match {
        case OpExceptionSpecification(op, _) => OpExceptionSpecification(op, sfma)
        case DefaultExceptionSpecification(_) => DefaultExceptionSpecification(sfma)
      }
  }
}
