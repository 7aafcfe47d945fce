/*
 * Command forwarding its optional names, None by default, to AddForwardRules.
 */
package kiv.communication

case class AddForwardRulesCommand(names: Option[List[String]]) extends Command with CosiCommand {

  def this() = this(None)

  def apply(kiv: KIVInterface) = {
    kiv.AddForwardRules(names)
  }
}
