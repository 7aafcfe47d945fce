/*
 * Parameterless command whose apply calls the interface's LeaveLockedStateSpecification with no
 * arguments.
 */
package kiv.communication

case class LeaveLockedStateSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.LeaveLockedStateSpecification()
}
