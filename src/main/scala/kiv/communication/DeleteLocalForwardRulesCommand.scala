/*
 * Command whose optional names go unchanged to KIVInterface.DeleteLocalForwardRules; the
 * no-argument constructor supplies None.
 */
package kiv.communication

case class DeleteLocalForwardRulesCommand(names : Option[List[String]]) extends Command with CosiCommand
{
  def this() = this(None)
  def apply(kiv : KIVInterface) = kiv.DeleteLocalForwardRules(names)
}
