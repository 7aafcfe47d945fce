/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewLocalCutRules and
 * returns that result.
 */
package kiv.communication

case class viewLocalCutRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewLocalCutRules()
}
