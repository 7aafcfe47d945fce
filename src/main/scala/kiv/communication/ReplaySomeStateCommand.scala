/*
 * Wraps a Reusecompletecmdparam as a command whose apply returns the interface that
 * kiv.ReplaySomeState produces.
 */
package kiv.communication

import kiv.command._

case class ReplaySomeStateCommand(arg:Reusecompletecmdparam) extends Command with CosiCommand {
  def apply(kiv:KIVInterface) : KIVInterface = kiv.ReplaySomeState(arg)
}
