/*
 * Wraps a Beginproofcmdparam as a command whose apply returns the interface that
 * kiv.ContinueProofArg produces.
 */
package kiv.communication

import kiv.command._

case class ContinueProofArgCommand(param:Beginproofcmdparam) extends Command with CosiCommand {
  def apply(kiv:KIVInterface) : KIVInterface = kiv.ContinueProofArg(param)
}
