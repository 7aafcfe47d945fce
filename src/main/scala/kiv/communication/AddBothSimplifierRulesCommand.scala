/*
 * Command forwarding its optional names, None by default, to KIVInterface.AddBothSimplifierRules.
 */
package kiv.communication

case class AddBothSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {

  def this() = this(None)

  def apply(kiv: KIVInterface) = {
    kiv.AddBothSimplifierRules(names)
  }
}
