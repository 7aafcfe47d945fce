package kiv.communication

/**
 * The result of the write heuristic popup.
 *
 */
case class WriteHeuristicResult(canceled: Boolean, names: List[String]) extends Command with WaitableCommand {
  // cancel
  def this() = this(true, List())
  // ok
  def this(names: List[String]) = this(false, names)
}
