/*
 * Wraps a variable as a Prime node typed like that variable; equals demands the identical variable
 * object, and fma writes a stack trace to stderr before throwing Typeerror.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.util.{StringFct, Typeerror}

case class Prime(override val vari:Xov) extends Expr {
  override def equals(o:Any) = o match { case Prime(p) => p eq vari case _ => false }
  override def primep = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_prime(container, pos, this)
  override def fma: Expr = { System.err.println("prime.fma called with stacktrace"); System.err.println(StringFct.printstacktrace()); throw Typeerror(List(simpleClassName + "prime.fma undefined"))  }
  override def typ = vari.typ
}
