/*
 * Command forwarding its optional names, None by default, to
 * KIVInterface.DeleteBothSimplifierRules.
 */
package kiv.communication

case class DeleteBothSimplifierRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {

  def this() = this(None)

  def apply(kiv: KIVInterface) = {
    kiv.DeleteBothSimplifierRules(names)
  }
}
