/*
 * Parameterless command, also a SubproofCommand, whose apply just calls TransmitHeuristicsState on
 * the interface.
 */
package kiv.communication

case class TransmitHeuristicsState() extends Command with CosiCommand with SubproofCommand {
	override def apply(kiv: KIVInterface) = kiv.TransmitHeuristicsState
}
