/*
 * Applying it calls InvalidateSomeProofs on KIVInterface with no arguments and returns that call's
 * result.
 */
package kiv.communication

case class InvalidateSomeProofsCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.InvalidateSomeProofs()
}
