/*
 * Applying it calls BeginProofAsk on the given KIVInterface and returns the result.
 */
package kiv.communication

case class BeginProofAskCommand() extends Command with CosiCommand {
  def apply(kiv : KIVInterface) : KIVInterface = kiv.BeginProofAsk()
}
