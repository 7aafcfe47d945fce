/*
 * Records an aborted backtrace state: nested condition expressions plus the current and listed
 * node infos.
 */
package kiv.proofreuse

import kiv.expr.{Expr}
import kiv.util.Fileerror

case class Abortstate(override val abortstatecondition:List[List[Expr]],
                      override val abortstatenodeinfo:Nodeinfo,
                      override val abortstatenodeinfolist:List[Nodeinfo]) extends Backtracestate {
  override def abortstatep = true

  /**
   * Saving is refused by throwing a Fileerror.
   */
  def convertSave: (String, List[Any]) = throw(new Fileerror(List("Cannot save Backtracestate")))
}
