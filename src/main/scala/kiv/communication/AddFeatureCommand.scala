/*
 * Stateless command whose apply just calls AddFeature on the given KIVInterface.
 */
package kiv.communication

case class AddFeatureCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.AddFeature()
}
