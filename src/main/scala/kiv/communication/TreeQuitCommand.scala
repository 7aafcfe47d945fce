/*
 * Wraps an integer id and forwards it to KIVInterface.QuitTree, the one method here whose name
 * differs in word order.
 */
package kiv.communication

case class TreeQuitCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.QuitTree(id)
}
