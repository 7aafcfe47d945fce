/*
 * Defines two exception specifications that each carry a formula fma; the one tied to an operation
 * answers true to opexceptionp, the default one false, and each prints through its own Prepenv
 * method.
 */
package kiv.expr

import kiv.prog.rmghostOpExceptionSpecification
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class OpExceptionSpecification(op:Op, override val fma : Expr) extends ExceptionSpecification with rmghostOpExceptionSpecification
{def opexceptionp: Boolean = true
 override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_op_exception_spec(container, pos, this)
}

/**
 * Same formula field but with no operation, so printing goes to prep_default_exception_spec
 * instead.
 */
case class DefaultExceptionSpecification(override val fma:Expr) extends ExceptionSpecification
{override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_default_exception_spec(container, pos, this)
 def opexceptionp: Boolean = false}
