/*
 * Applying it calls BeginProof with the stored lemname and returns the resulting KIVInterface.
 */
package kiv.communication

case class BeginProofCommand(lemname : String) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.BeginProof(lemname)
}
