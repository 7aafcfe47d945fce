/*
 * Argument-free command returning whatever EnterProvedStateModule on the interface returns.
 */
package kiv.communication

case class EnterProvedStateModuleCommand() extends Command with CosiCommand {
	override def apply(kiv : KIVInterface) : KIVInterface = kiv.EnterProvedStateModule()
}
