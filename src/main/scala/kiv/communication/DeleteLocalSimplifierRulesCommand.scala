/*
 * Command forwarding its optional names, None by default, to
 * KIVInterface.DeleteLocalSimplifierRules.
 */
package kiv.communication

case class DeleteLocalSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {

  def this() = this(None)

  def apply(kiv: KIVInterface) = {
    kiv.DeleteLocalSimplifierRules(names)
  }
}
