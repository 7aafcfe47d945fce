/*
 * Command forwarding its optional names, None by default, to KIVInterface.AddLocalSimplifierRules.
 */
package kiv.communication

case class AddLocalSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {

  def this() = this(None)

  def apply(kiv: KIVInterface) = {
    kiv.AddLocalSimplifierRules(names)
  }
}
