/*
 * Parameterless command whose apply simply calls CreateSpecification on the given KIVInterface.
 */
package kiv.communication

case class CreateSpecificationCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.CreateSpecification
}
