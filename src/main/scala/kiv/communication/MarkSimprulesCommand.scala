/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.MarkSimprules, returning that
 * call's result.
 */
package kiv.communication

case class MarkSimprulesCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.MarkSimprules(id)
}
