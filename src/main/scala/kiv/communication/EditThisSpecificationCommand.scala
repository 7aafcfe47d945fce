/*
 * Stateless command whose apply forwards to EditThisSpecification on the given interface.
 */
package kiv.communication

case class EditThisSpecificationCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.EditThisSpecification()
}
