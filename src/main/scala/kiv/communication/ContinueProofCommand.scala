/*
 * Carries a theorem name, and apply passes that name to kiv.ContinueProof, returning the resulting
 * interface.
 */
package kiv.communication

case class ContinueProofCommand(theoremname:String) extends Command with CosiCommand {
  def apply(kiv:KIVInterface) : KIVInterface = kiv.ContinueProof(theoremname)
}
