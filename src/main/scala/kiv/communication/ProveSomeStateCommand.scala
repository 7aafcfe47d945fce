/*
 * Applying it passes the required Reusecompletecmdparam to ProveSomeState and returns the
 * resulting KIVInterface.
 */
package kiv.communication

import kiv.command.Reusecompletecmdparam

case class ProveSomeStateCommand (param: Reusecompletecmdparam) extends Command with CosiCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.ProveSomeState(param)
}
