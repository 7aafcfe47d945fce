/*
 * A command with no arguments whose apply returns the interface that kiv.ContinueProofAsk()
 * produces.
 */
package kiv.communication

case class ContinueProofAskCommand() extends Command with CosiCommand {
  def apply(kiv:KIVInterface) : KIVInterface = kiv.ContinueProofAsk()
}
