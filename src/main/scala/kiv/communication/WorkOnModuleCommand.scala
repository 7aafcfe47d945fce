/*
 * Parameterless command whose apply simply calls WorkOnModule on the given KIVInterface.
 */
package kiv.communication

case class WorkOnModuleCommand() extends Command with CosiCommand {
  def apply(kiv: KIVInterface) = kiv.WorkOnModule
}
