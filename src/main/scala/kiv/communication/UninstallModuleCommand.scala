/*
 * Parameterless command whose apply hands the interface to kiv.UninstallModule and returns its
 * result.
 */
package kiv.communication

case class UninstallModuleCommand()
  extends Command with CosiCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.UninstallModule()
}
