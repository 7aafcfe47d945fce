/*
 * Argument-free command returning whatever LeaveProvedStateSpecification on the interface returns.
 */
package kiv.communication

case class LeaveProvedStateSpecificationCommand() extends Command with CosiCommand {
	override def apply(kiv : KIVInterface) : KIVInterface = kiv.LeaveProvedStateSpecification()
}
