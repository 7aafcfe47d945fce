/*
 * Wraps an integer id and forwards it, when applied, to KIVInterface.MarkRules, returning that
 * call's result.
 */
package kiv.communication

case class MarkRulesCommand(id : Int) extends Command with CosiCommand {
  def apply(kiv : KIVInterface) = kiv.MarkRules (id)
}
