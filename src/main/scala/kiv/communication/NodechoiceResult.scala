package kiv.communication

import kiv.project.Unitname

/**
 * The result of the node choice popup.
 *
 */
case class NodechoiceResult(canceled: Boolean, selectedNodes: List[Unitname]) extends Command with WaitableCommand {
  // cancel
  def this() = this(true, List())
  // ok
  def this(selectedNodes: List[Unitname]) = this(false, selectedNodes)
}
