/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewEliminationRules and
 * returns that result.
 */
package kiv.communication

case class viewEliminationRulesCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewEliminationRules()
}
