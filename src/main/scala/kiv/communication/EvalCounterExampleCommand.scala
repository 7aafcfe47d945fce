/*
 * Carries condition lists and node infos into the interface's counterexample evaluation, and also
 * counts as a subproof command.
 */
package kiv.communication

import kiv.proofreuse.Nodeinfo
import kiv.expr.Expr

case class EvalCounterExampleCommand(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) : KIVInterface = {
    kiv.EvalCounterExample(backtraceconditionlist, backtracenodeinfolist)
  }

}
