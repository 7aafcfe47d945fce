/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewLocalForwardRules and
 * returns that result.
 */
package kiv.communication

case class viewLocalForwardRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewLocalForwardRules()
}
