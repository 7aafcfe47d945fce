/*
 * Argument-free command returning whatever EnterProvedStateCurrent on the interface returns.
 */
package kiv.communication

case class EnterProvedStateCurrentCommand() extends Command with CosiCommand {
	override def apply(kiv : KIVInterface) : KIVInterface = kiv.EnterProvedStateCurrent()
}
