/*
 * Parameterless command whose apply only calls EnterLockedStateCurrent on the given KIVInterface
 * and returns its result.
 */
package kiv.communication

case class EnterLockedStateCurrentCommand() extends Command with CosiCommand {

  def apply(kiv : KIVInterface) = kiv.EnterLockedStateCurrent()
}
