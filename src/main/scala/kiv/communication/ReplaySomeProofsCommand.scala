/*
 * Applying passes the optional Reusecompletecmdparam to kiv.ReplaySomeProofs; the no-argument
 * constructor supplies None.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class ReplaySomeProofsCommand(arg: Option[Reusecompletecmdparam]) extends Command with CosiCommand{

  def this() = this(None)

  def apply(kiv: KIVInterface): KIVInterface = kiv.ReplaySomeProofs(arg)

}
