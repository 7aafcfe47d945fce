/*
 * Command whose optional names go unchanged to KIVInterface.DeleteForwardRules; the no-argument
 * constructor supplies None.
 */
package kiv.communication

case class DeleteForwardRulesCommand(names : Option[List[String]]) extends Command with CosiCommand
{
  def this() = this(None)
  def apply(kiv : KIVInterface) = kiv.DeleteForwardRules(names)
}
