/*
 * Stateless command whose apply forwards to EditSpecification on the given KIVInterface.
 */
package kiv.communication

case class EditSpecificationCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.EditSpecification()
}
