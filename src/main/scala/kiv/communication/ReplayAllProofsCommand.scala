/*
 * Applying this command passes both flags unchanged to the interface's ReplayAllProofs and returns
 * its result.
 */
package kiv.communication

case class ReplayAllProofsCommand(justinvalid: Boolean, replayprojectp: Boolean) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ReplayAllProofs(justinvalid, replayprojectp)
}
