/*
 * Rewrites precalls in the formula of an exception specification and keeps the operation. A new
 * object is built every time, even when the formula comes back unchanged.
 */
package kiv.prog

import kiv.expr._

trait PrecalltocallExceptionSpecification {
 self : ExceptionSpecification =>
 def precall_to_call (call_li : List[Call],dataasmname : Option[String]) : ExceptionSpecification = self match {
  case OpExceptionSpecification(op,fma) => OpExceptionSpecification(op,fma.precall_to_call(call_li,dataasmname))
  case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.precall_to_call(call_li,dataasmname))
 }
}
