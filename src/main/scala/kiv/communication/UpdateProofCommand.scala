/*
 * Stateless command whose apply delegates to UpdateProof on the given KIVInterface.
 */
package kiv.communication

case class UpdateProofCommand() extends Command with CosiCommand {
  override def apply(kiv : KIVInterface) = kiv.UpdateProof()
}
