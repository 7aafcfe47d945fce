/*
 * Parameterless command whose apply only calls LeaveProvedStateCurrent on the given KIVInterface
 * and returns its result.
 */
package kiv.communication

case class LeaveProvedStateCurrentCommand() extends Command with CosiCommand {

  def apply(kiv : KIVInterface) = kiv.LeaveProvedStateCurrent()
}
