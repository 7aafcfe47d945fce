package kiv.communication

/**
 * The result of a goal choice popup.
 *
 */
case class GoalPopupResult(index: Option[Int]) extends Command with WaitableCommand {
  // Cancel
  def this() = this(None)
  // Choice
  def this(index: Int) = this(Some(index))
}
