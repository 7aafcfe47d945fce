/*
 * Wraps a rule name and forwards it to KIVInterface.ApplyRule; it is also tagged SubproofCommand.
 */
package kiv.communication

case class ApplyRuleCommand(name : String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv : KIVInterface) = kiv.ApplyRule(name)
}
