/*
 * Command carrying optional rule names, passed unchanged to KIVInterface.AddLocalForwardRules; the
 * no-argument constructor sends None.
 */
package kiv.communication

case class AddLocalForwardRulesCommand(names : Option[List[String]]) extends Command with CosiCommand
{
  def this() = this(None)
  def apply(kiv : KIVInterface) = kiv.AddLocalForwardRules(names)
}
