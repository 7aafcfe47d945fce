/*
 * Argument-free command returning whatever EnterProvedStateSpecification on the interface returns.
 */
package kiv.communication

case class EnterProvedStateSpecificationCommand() extends Command with CosiCommand {
	override def apply(kiv : KIVInterface) : KIVInterface = kiv.EnterProvedStateSpecification()
}
