/*
 * Rely-guarantee abstraction built from six directly supplied formulas; its exception
 * specifications are not a parameter but fixed to default_dia.
 */
package kiv.rule

import kiv.expr._

case class RgProgramAbstractionExplicit(override val pre: Expr, override val rely: Expr, override val guar: Expr, override val inv: Expr, override val run: Expr ,
                                        override val post: Expr) extends RgProgramAbstraction {
  override val exceptions: List[ExceptionSpecification] = ExceptionSpecification.default_dia
}
