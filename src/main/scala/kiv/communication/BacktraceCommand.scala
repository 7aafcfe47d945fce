/*
 * Wraps a backtrace request holding condition lists and node infos, and passes both unchanged to
 * the interface's Backtrace.
 */
package kiv.communication

import kiv.proofreuse.Nodeinfo
import kiv.expr.Expr

case class BacktraceCommand(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = {
    kiv.Backtrace(backtraceconditionlist, backtracenodeinfolist)
  }
}
