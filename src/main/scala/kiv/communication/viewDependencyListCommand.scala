/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewDependencyList and
 * returns that result.
 */
package kiv.communication

case class viewDependencyListCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewDependencyList()
}
