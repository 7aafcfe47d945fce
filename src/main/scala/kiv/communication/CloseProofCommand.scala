/*
 * Applying it closes the proof through KIVInterface; interactive is true when the caller omits it.
 */
package kiv.communication

case class CloseProofCommand(interactive: Boolean = true) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.CloseProof(interactive)
}
