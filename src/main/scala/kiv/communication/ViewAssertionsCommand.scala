/*
 * A data-free command whose apply forwards to KIVInterface.ViewAssertions, returning its result.
 */
package kiv.communication

case class ViewAssertionsCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.ViewAssertions()
}
