/*
 * Applying it calls DeleteSomeProofs on KIVInterface; unlike DeleteProofCommand, it carries no
 * theorem name.
 */
package kiv.communication

case class DeleteSomeProofsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.DeleteSomeProofs()
}
