/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.CollapseTree, returning that
 * call's result.
 */
package kiv.communication

case class CollapseTreeCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.CollapseTree(id)
}
