/*
 * Parameterless command whose apply only delegates to EnterLockedStateModule on the given
 * KIVInterface and returns its result.
 */
package kiv.communication

case class EnterLockedStateModuleCommand() extends Command with CosiCommand {

  def apply(kiv : KIVInterface) = kiv.EnterLockedStateModule()
}
