/*
 * A parameterless command whose apply forwards to HideSimplifierRules; unlike its neighbours, it
 * is not a SubproofCommand.
 */
package kiv.communication

case class HideSimplifierRulesCommand() extends Command with CosiCommand {

  def apply(kiv: KIVInterface) = kiv.HideSimplifierRules()

}
