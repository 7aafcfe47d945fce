/*
 * Parameterless command whose apply simply calls CreateModule on the given KIVInterface.
 */
package kiv.communication

case class CreateModuleCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.CreateModule
}
