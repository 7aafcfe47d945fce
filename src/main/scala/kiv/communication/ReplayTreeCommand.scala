/*
 * Wraps an integer id and forwards it to KIVInterface.ReplayTree; it is also tagged
 * SubproofCommand.
 */
package kiv.communication

case class ReplayTreeCommand(id : Int)     extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.ReplayTree(id)
}
