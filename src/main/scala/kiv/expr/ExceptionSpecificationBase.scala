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

  /** The same as replace_exc. */
  def replace(vars: List[Xov], newvars: List[Xov], allp: Boolean): ExceptionSpecification = replace_exc(vars, newvars, allp)
  /** The same as replace_exc. */
  def repl_exc(vars: List[Xov], newvars: List[Xov], allp: Boolean): ExceptionSpecification = replace_exc(vars, newvars, allp)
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

object ExceptionSpecification {
  /**
   * The exception specification of a diamond without explicit one: the program must not end with
   * an exception (false for every exception).
   */
  val default_dia: List[ExceptionSpecification] = List(DefaultExceptionSpecification(kiv.signature.GlobalSig.false_op))
  /**
   * The exception specification of a box without explicit one, the dual of default_dia: nothing
   * is claimed when the program ends with an exception (true for every exception).
   */
  val default_box: List[ExceptionSpecification] = List(DefaultExceptionSpecification(kiv.signature.GlobalSig.true_op))
}
