/*
 * Parameterless command whose apply forwards directly to the interface's Continue call.
 */
package kiv.communication

case class ContinueCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) = kiv.Continue()
}
