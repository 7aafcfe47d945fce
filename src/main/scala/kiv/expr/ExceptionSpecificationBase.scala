package kiv.expr

import kiv.dataasm.refinement.DeterminizeExceptionSpecification
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{CallstoChooseExceptionSpecification, PrecalltocallExceptionSpecification}
import kiv.spec.{ApplyMappingExceptionSpecification, ApplyMorphismExceptionSpecification}
import kiv.util.KivType

/**
 * What holds when a program ends with an exception: OpExceptionSpecification for the exception
 * op, DefaultExceptionSpecification for all other exceptions (file ExceptionSpecification.scala).
 */
abstract class ExceptionSpecification extends KivType
    with BoundExceptionSpecification with EqualmodACExceptionSpecification with EqualmodRenExceptionSpecification
    with InstExceptionSpecification with RemnumexprExceptionSpecification with TypeSubstExceptionSpecification
    with DeterminizeExceptionSpecification with CallstoChooseExceptionSpecification
    with PrecalltocallExceptionSpecification with ApplyMappingExceptionSpecification
    with ApplyMorphismExceptionSpecification {
  def fma: Expr
  /** True for OpExceptionSpecification. */
  def opexceptionp: Boolean
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj

  /** Renames the variables in the formula (see Expr.replace); this when nothing changes. */
  def replace_exc(vars: List[Xov], newvars: List[Xov], allp: Boolean): ExceptionSpecification = {
    val nfma = fma.replace(vars, newvars, allp)
    if (nfma eq fma) this
    else this match {
      case OpExceptionSpecification(op, _) => OpExceptionSpecification(op, nfma)
      case _ => DefaultExceptionSpecification(nfma)
    }
  }
}
