/*
 * Stateless command whose apply delegates to ReloadSpecTheorems on the given KIVInterface.
 */
package kiv.communication

case class ReloadSpecTheoremsCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv : KIVInterface) = kiv.ReloadSpecTheorems()
}
