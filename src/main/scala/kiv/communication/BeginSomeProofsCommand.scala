/*
 * Wraps an optional Reusecompletecmdparam for BeginSomeProofs; the no-argument constructor sets it
 * to None.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class BeginSomeProofsCommand(param : Option[Reusecompletecmdparam]) extends Command with CosiCommand {
  def this() = this(None)

  def apply(kiv : KIVInterface) : KIVInterface = kiv.BeginSomeProofs(param)
}
