/*
 * Wraps a variable as a Dprime node typed like that variable; equals demands the identical
 * variable object, and fma writes a stack trace to stderr before throwing Typeerror.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.util.StringFct
import kiv.util.Typeerror

case class Dprime(override val vari:Xov) extends Expr {
  override def equals(o:Any) = o match { case Dprime(p) => p eq vari case _ => false }
  override def fma: Expr = { System.err.println("dprime.fma called with stacktrace"); System.err.println(StringFct.printstacktrace()); throw Typeerror(List(simpleClassName + "dprime.fma undefined"))  }
  override def dprimep = true
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_dprime(container, pos, this)
  override def typ = vari.typ
}
