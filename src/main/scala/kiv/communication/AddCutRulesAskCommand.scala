/*
 * Argument-free command whose apply just calls AddCutRulesAsk on the given KIVInterface.
 */
package kiv.communication

case class AddCutRulesAskCommand() extends Command with CosiCommand
{
  def apply(kiv : KIVInterface) = kiv.AddCutRulesAsk()
}
