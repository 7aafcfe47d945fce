/*
 * Argument-free command whose apply just calls DeleteCutRulesAsk on the given KIVInterface.
 */
package kiv.communication

case class DeleteCutRulesAskCommand() extends Command with CosiCommand
{
  def apply(kiv : KIVInterface) = kiv.DeleteCutRulesAsk()
}
