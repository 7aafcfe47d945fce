package kiv.communication

/**
 * Indicates the state the system is in to run user commands.
 */
abstract sealed class SystemState

/**
 * The system is busy and cannot process a new user command.
 */
object Busy extends SystemState {
  /**
   * Returns this object typed as the wider SystemState rather than Busy.type, the same as Idle and
   * Input.
   */
  def Busy: SystemState = this
}

/**
 * The system is idle and can process a new user command.
 */
object Idle extends SystemState {
  def Idle: SystemState = this
}

/**
 *  The system is waiting for user input.
 */
object Input extends SystemState {
  def Input: SystemState = this
}
