/*
 * Carries the same condition and node-info lists as a backtrace but sends them to VerifyInfo, and
 * can also be used in subproofs.
 */
package kiv.communication

import kiv.proofreuse.Nodeinfo
import kiv.expr.Expr

case class VerifyInfoCommand(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) : KIVInterface = {
    kiv.VerifyInfo(backtraceconditionlist, backtracenodeinfolist)
  }

}
