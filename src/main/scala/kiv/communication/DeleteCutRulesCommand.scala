/*
 * Command holding a required list of names, handed unchanged to KIVInterface.DeleteCutRules when
 * applied.
 */
package kiv.communication

case class DeleteCutRulesCommand(names : List[String]) extends Command with CosiCommand
{
  def apply(kiv : KIVInterface) = kiv.DeleteCutRules(names)
}
