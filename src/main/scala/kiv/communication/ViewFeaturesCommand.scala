/*
 * A data-free command whose apply forwards to KIVInterface.ViewFeatures, returning its result.
 */
package kiv.communication

case class ViewFeaturesCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.ViewFeatures()
}
