/*
 * Applying it deletes the proof of the named theorem through KIVInterface and returns the result.
 */
package kiv.communication

case class DeleteProofCommand(theoremname: String) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.deleteProof(theoremname = theoremname)
}
