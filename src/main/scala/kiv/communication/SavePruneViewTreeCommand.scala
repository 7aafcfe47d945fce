/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.SavePruneViewTree, returning
 * that call's result.
 */
package kiv.communication

case class SavePruneViewTreeCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.SavePruneViewTree(id)
}
