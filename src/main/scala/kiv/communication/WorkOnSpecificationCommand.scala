/*
 * Parameterless command whose apply simply calls WorkOnSpecification on the given KIVInterface.
 */
package kiv.communication

case class WorkOnSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.WorkOnSpecification
}
