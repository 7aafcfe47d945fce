/*
 * Command carrying no data; applying it calls DeleteFeature on the given interface.
 */
package kiv.communication

case class DeleteFeatureCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.DeleteFeature()
}
