/*
 * A ready backtrace state holds only nested condition expressions, and its convertSave always
 * throws a Fileerror.
 */
package kiv.proofreuse

import kiv.expr.{Expr}
import kiv.util.Fileerror

case class Readystate(override val readystatecondition:List[List[Expr]]) extends Backtracestate {
  override def readystatep = true

  def convertSave: (String, List[Any]) = throw(new Fileerror(List("Cannot save Backtracestate")))

}
