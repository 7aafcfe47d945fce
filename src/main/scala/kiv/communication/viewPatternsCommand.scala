/*
 * Parameterless command whose apply forwards to the given KIVInterface's viewPatterns and returns
 * that result.
 */
package kiv.communication

case class viewPatternsCommand() extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface) = kiv.viewPatterns()
}
