/*
 * Parameterless command, also a SubproofCommand, whose apply delegates to the interface's
 * ShowTheorembase.
 */
package kiv.communication

case class ShowTheorembaseCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv: KIVInterface) = kiv.ShowTheorembase
}
