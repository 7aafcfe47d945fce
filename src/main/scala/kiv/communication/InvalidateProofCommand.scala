/*
 * Applying it invalidates the named theorem's proof through KIVInterface and passes the
 * interactive flag along; unlike CloseProofCommand, the flag has no default.
 */
package kiv.communication

case class InvalidateProofCommand(theoremname: String, interactive: Boolean) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.invalidateProof(theoremname = theoremname, interactive = interactive)
}
