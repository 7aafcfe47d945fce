/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewCutRules and returns
 * that result.
 */
package kiv.communication

case class viewCutRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewCutRules()
}
