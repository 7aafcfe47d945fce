/*
 * Stateless command whose apply forwards to editModule on the given KIVInterface.
 */
package kiv.communication

case class EditModuleCommand() extends CosiCommand with SubproofCommand{
  def apply(kiv : KIVInterface) = kiv.editModule()
}
