/*
 * Parameterless command whose apply only delegates to EnterLockedStateSpecification on the given
 * KIVInterface and returns its result.
 */
package kiv.communication

case class EnterLockedStateSpecificationCommand() extends Command with CosiCommand {

  def apply(kiv : KIVInterface) = kiv.EnterLockedStateSpecification()
}
