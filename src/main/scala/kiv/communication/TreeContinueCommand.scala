/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.TreeContinue, returning that
 * call's result.
 */
package kiv.communication

case class TreeContinueCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.TreeContinue(id)
}
